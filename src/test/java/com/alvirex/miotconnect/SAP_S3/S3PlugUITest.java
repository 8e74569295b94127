/*
 * Drives the plug control screen under Robolectric against an S3Gateway stub that answers through
 * an MQTT broker and, once attached, over Bluetooth LE. setUp fixes the stub's clock and zone,
 * stores a matching time-table row and starts the stub. open() then builds the screen from an
 * intent shaped like the device list's, and each test waits on text, fields or toasts while idling
 * the main looper. Tests that start a background task finish through end(), which tears the screen
 * down and waits for that task so its work stays inside the test.
 */
package com.alvirex.miotconnect.SAP_S3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.alvirex.miotconnect.BluetoothLeService;
import com.alvirex.miotconnect.DatabaseHelper;
import com.alvirex.miotconnect.DeviceScreenActivity;
import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.stubs.S3Gateway;
import com.alvirex.miotconnect.util.Utils;

import org.fusesource.mqtt.client.BlockingConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class S3PlugUITest {
    /**
     * The plug's Bluetooth address, given to the screen as device_blemac and expected back
     * unchanged in every intent the screen forwards.
     */
    private static final String MAC = "C4:7F:51:00:12:AB";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The stub's deviceQ and hashKey are handed to the screen and read back from forwarded
     * intents, so both sides agree on them.
     */
    private final S3Gateway plug = new S3Gateway(MAC, "HK3A91", "miot/S3-0012AB");
    private ActivityController<S3PlugUI> screen;
    private S3PlugUI ui;
    /**
     * Counts calls to open(); its two-digit form ends the phone address, so the first call gives
     * a0b1c2d3e401 and the second a0b1c2d3e402.
     */
    private static int opened;

    @Before
    public void setUp() throws Exception {
        // Both broker fields come from the MQTT_BROKER environment variable; tests needing a
        // silent or absent broker overwrite them before opening the screen.
        Utils.g_mqttip = Utils.g_sw1mqttip = System.getenv("MQTT_BROKER");
        // Bluetooth starts off, so the screen uses the broker unless a test calls bluetoothOn().
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        plug.zone = "Europe/Berlin";
        // With the clock fixed at 05:08 UTC and the zone Berlin, two hours ahead at that instant,
        // the plug reports 07:08, which showsStatusThenTurnsPowerOff checks.
        plug.clock = Clock.fixed(Instant.parse("2024-05-06T05:08:00Z"), ZoneOffset.UTC);
        // main_id 7 matches the "sno" extra "7" from open(), so the screen finds this row and
        // shows its zone.
        ContentValues row = new ContentValues();
        row.put("main_id", 7);
        row.put("timez", "Europe/Berlin");
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertNewTimeTable(row);
        db.close();
        // Started after the zone and clock are set, so its first status already uses them.
        plug.start(Utils.g_mqttip);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so each setUp starts a fresh stub.
        plug.stop();
    }

    private void open() {
        // The phone's address names the MQTT client id (with the time in seconds) and the reply
        // topic; a new one each time keeps screens opened in the same second apart on the broker.
        Utils.strMAC = String.format("a0b1c2d3e4%02d", ++opened);
        // Extras mirror what the device list sends for a plug reached online: device_local and
        // iLocal 0, iMe "1", and the stub's queue and hash key.
        Intent intent = new Intent(app, S3PlugUI.class).putExtra("sno", "7").putExtra("device_name", "Desk plug")
                .putExtra("device_q", plug.deviceQ).putExtra("device_local", "0").putExtra("device_ssid", "HomeNet")
                .putExtra("sCWiFiSSID", "HomeNet").putExtra("iMe", "1").putExtra("device_blemac", MAC)
                .putExtra("device_ble_hashkey", plug.hashKey).putExtra("iLocal", 0);
        // setup() runs create, start and resume, so the screen's connection work begins here.
        screen = Robolectric.buildActivity(S3PlugUI.class, intent).setup();
        ui = screen.get();
    }

    /**
     * Reads the named AsyncTask field before tearing down, then destroys the screen and waits for
     * the task to finish; the name must match the field in S3PlugUI.
     */
    private void end(String task) {
        AsyncTask<?, ?, ?> t = ReflectionHelpers.getField(ui, task);
        screen.pause().stop().destroy();
        await(() -> t.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Up to 1500 rounds, each idling the main looper so results posted by background tasks are
     * applied, then sleeping 20 ms; after about 30 s the final check fails.
     */
    private static void await(BooleanSupplier ok) {
        for (int i = 0; i < 1500 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(ok.getAsBoolean());
    }

    /** Runs a step on this, the main, thread and fails when it holds the thread for 10 s. */
    private static void quick(Runnable step) throws InterruptedException {
        // The watchdog interrupts this thread after 10 s, ending a blocking wait that reacts to
        // interrupts instead of hanging the test.
        Thread main = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10000);
                main.interrupt();
            } catch (InterruptedException e) {
            }
        });
        long start = System.nanoTime();
        watchdog.start();
        step.run();
        // Stopping and joining the watchdog first means it can no longer interrupt later code.
        watchdog.interrupt();
        watchdog.join();
        // Clears an interrupt the watchdog may have sent; left set, the next Thread.sleep in await
        // would throw and fail the test.
        Thread.interrupted();
        // Elapsed time decides the result: a step taking 10 s or more fails even if it returned.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    /**
     * Grants the location permissions together with the Bluetooth scan and connect permissions.
     */
    private void locationGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private String text(int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    /**
     * Shared by the Bluetooth and broker tests: first status shows power on, mood off and the
     * plug's zone and time, then a tap must switch the stub off and relabel the screen.
     */
    private void showsStatusThenTurnsPowerOff() {
        await(() -> text(R.id.PlugLoading).equals("Power on"));
        assertEquals(0, ui.moodStatus);
        assertEquals(R.drawable.circle_icon_mood_off, shadowOf(ui.btnMood.getBackground()).getCreatedFromResId());
        assertEquals("Time zone: Europe/Berlin\nDevice time: 2024/05/06 07:08", text(R.id.TextTime));
        ui.findViewById(R.id.btnPlug).performClick();
        await(() -> !plug.power && text(R.id.PlugLoading).equals("Power off"));
    }

    @Test
    public void bluetoothOnFindsThePlugReadsItAndSwitchesPowerOff() throws Exception {
        locationGranted();
        bluetoothOn();
        // Routes the screen's bind request to a real BluetoothLeService, so the Bluetooth link
        // runs through it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        // The stub now answers over Bluetooth too; advertise() after open() lets the screen's scan
        // find it.
        plug.attachBle();
        open();
        plug.advertise();
        // Found and connecting, the services not yet discovered: a tap then must not wait.
        while (ReflectionHelpers.getField(ui, "mMyTask") == null) shadowOf(Looper.getMainLooper()).runOneTask();
        // quick() fails if this tap holds the main thread for 10 s while discovery is pending.
        quick(() -> ui.findViewById(R.id.btnPlug).performClick());
        showsStatusThenTurnsPowerOff();
        // The title names the path that served the screen.
        assertEquals("Bluetooth", text(R.id.PlugTitle));

        // Back from the background the link is made anew and the plug read again.
        AsyncTask<?, ?, ?> first = ReflectionHelpers.getField(ui, "mMyTask");
        // The first task is kept to tell it from the next one; stopping the screen must end it.
        screen.pause().stop();
        await(() -> first.getStatus() == AsyncTask.Status.FINISHED);
        // Turned back on while the screen is away, so a later "Power on" can only come from a
        // fresh read.
        plug.power = true;
        screen.restart().resume();
        plug.advertise();
        while (ReflectionHelpers.getField(ui, "mMyTask") == first) shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(100); // the new task runs before the new link is up
        await(() -> text(R.id.PlugLoading).equals("Power on"));
        end("mMyTask");
    }

    @Test
    public void withoutLocationPermissionClosesWithoutScanning() {
        bluetoothOn();
        open();
        assertTrue(ui.isFinishing());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void bluetoothOffGoesThroughTheBroker() {
        open();
        showsStatusThenTurnsPowerOff();
        // The mode label names the online path.
        assertEquals(ui.getString(R.string.csLabel_onlineMode), text(R.id.PlugOperation));
        end("tt");
        // After end() the screen's MQTT connection must be closed.
        assertFalse(((BlockingConnection) ReflectionHelpers.getField(ui, "Mqttconnection")).isConnected());
    }

    @Test
    public void silentBrokerLeavesTheScreenFree() throws Exception {
        // The socket takes connections into its backlog but never speaks MQTT, so the screen's
        // connect gets no reply.
        ServerSocket silent = new ServerSocket(0);
        Utils.g_mqttip = Utils.g_sw1mqttip = "tcp://127.0.0.1:" + silent.getLocalPort();
        // Opening must return within 10 s although the broker stays silent.
        quick(this::open);
        silent.close();
        end("tt");
    }

    @Test
    public void noBrokerShowsPingFail() throws Exception {
        // The port comes from a socket closed right away, so nothing listens there when the screen
        // connects.
        try (ServerSocket s = new ServerSocket(0)) {
            Utils.g_mqttip = Utils.g_sw1mqttip = "tcp://127.0.0.1:" + s.getLocalPort();
        }
        open();
        String fail = ui.getString(R.string.SetInfoSPlugPingFail);
        // The toast's message is read from its view's text field.
        await(() -> {
            Toast t = ShadowToast.getLatestToast();
            return t != null && fail.equals(((TextView) t.getView().findViewById(R.id.text)).getText().toString());
        });
        end("tt");
    }

    @Test
    public void menuAndScheduleOpenTheirScreensWithTheDevice() {
        // items[i] opens screens[i]; both arrays must stay in the same order.
        int[] items = {R.id.action_device_timeconunt, R.id.action_device_timerepeat, R.id.action_device_timezone,
                R.id.action_device_update, R.id.btnschedule};
        Class<?>[] screens = {BLES3TimeT.class, BLES3TimeR.class, BLES3TimeZ.class, S3PlugFWUpdate.class, BLES3TimeS.class};
        for (int i = 0; i < items.length; i++) {
            open();
            // Schedule is a button on the screen; the others are menu items.
            if (items[i] == R.id.btnschedule) ui.findViewById(items[i]).performClick();
            else shadowOf(ui).clickMenuItem(items[i]);
            Intent next = shadowOf(ui).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("7", next.getStringExtra("sno"));
            assertEquals(plug.deviceQ, next.getStringExtra("device_q"));
            assertEquals(MAC, next.getStringExtra("device_blemac"));
            assertEquals(plug.hashKey, next.getStringExtra("device_ble_hashkey"));
            assertEquals("1", next.getStringExtra("iMe"));
            // Each started screen is really built from the forwarded intent, and its action bar
            // must show device_name.
            ActivityController<?> opened = Robolectric.buildActivity(screens[i].asSubclass(DeviceScreenActivity.class), next).setup();
            assertEquals("Desk plug", ((DeviceScreenActivity) opened.get()).getSupportActionBar().getTitle());
            opened.pause().stop().destroy();
            // Both screens close and the task ends before the next round opens a new screen.
            end("tt");
        }

        // Left while it still scans for the plug.
        locationGranted();
        bluetoothOn();
        open();
        // With permission and Bluetooth on, the screen is still scanning here, yet the menu must
        // still open the next screen.
        shadowOf(ui).clickMenuItem(R.id.action_device_timezone);
        assertEquals(BLES3TimeZ.class.getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
    }
}
