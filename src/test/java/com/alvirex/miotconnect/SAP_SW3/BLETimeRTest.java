/*
 * Tests the repeat-timer screen of a three-relay switch, opened from the switch screen's menu,
 * once over Bluetooth against a SmartSwitch stub and once through an S3Gateway stub that passes
 * MQTT frames to that switch. The stub starts with entries E0 and E1, whose first field is the
 * relay index shown as Relay 1, 2 or 3. Tests read them as list rows, then add, change or delete
 * entries and compare the stub's list. until() drives the main looper on its fake clock while
 * background tasks run in real time.
 */
package com.alvirex.miotconnect.SAP_SW3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvirex.miotconnect.BluetoothLeService;
import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.stubs.S3Gateway;
import com.alvirex.miotconnect.stubs.SmartSwitch;
import com.alvirex.miotconnect.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BLETimeRTest {
    /**
     * KEY is the switch's hash key; QUEUE is the gateway queue passed as S3device_q and expected
     * back.
     */
    private static final String MAC = "CC:11:22:33:44:55", KEY = "HK12345678", QUEUE = "s3gw/queue";
    /**
     * Rows show E0 as relay 1 on at 00:10 and E1 as relay 2 on at 07:30 and off at 08:00.
     */
    private static final String E0 = "0/511/0:00:10/1439:00:50", E1 = "1/446/540:07:30/1020:08:00";
    private final SmartSwitch sw = new SmartSwitch(MAC, KEY, E0, E1);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both broker fields come from MQTT_BROKER; only the gateway test talks to the broker.
        Utils.g_mqttip = Utils.g_sw1mqttip = System.getenv("MQTT_BROKER");
        Utils.strMAC = "a0b1c2d3e4f5";
        // Only coarse location is granted; the adapter is left alone until a Bluetooth test turns
        // it on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Routes the screens' bind request to a real BluetoothLeService so a Bluetooth link can be
        // made.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    /**
     * Extras as the switch screen gets them; the key varies so one test can pass a wrong one.
     */
    private Intent switchScreen(String key) {
        return new Intent(app, BLEMainActivity3.class).putExtra("sno", "7").putExtra("device_name", "Hall switch")
                .putExtra("device_blemac", MAC).putExtra("device_ble_hashkey", key).putExtra("iMe", 0)
                .putExtra("iLocal", 0).putExtra("sw_count", 3).putExtra("S3device_q", QUEUE);
    }

    /**
     * The timer item closes the switch screen and starts the timer; building from that started
     * intent checks the extras are passed on.
     */
    private ActivityController<BLETimeR> openTimer(BLEMainActivity3 main) {
        shadowOf(main).clickMenuItem(R.id.action_device_timerepeat);
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(BLETimeR.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Each of up to 600 rounds moves the main looper 50 ms on its fake clock, running delayed
     * work, then sleeps 20 ms real time; about 30 s of looper time before the check fails.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a fresh row from the adapter, so it reflects current data.
     */
    private static String row(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The snackbar view is null until one is shown, which gives false.
     */
    private static boolean snackbar(BLETimeR t, int text) {
        TextView v = t.findViewById(android.support.design.R.id.snackbar_text);
        return v != null && v.getText().toString().equals(t.getString(text));
    }

    /**
     * Fires the list's item-click listener with a fresh row, as a tap would, and returns the
     * dialog it opened.
     */
    private static AlertDialog openRow(BLETimeR t, int pos) {
        t.list.performItemClick(t.list.getAdapter().getView(pos, null, t.list), pos, pos);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bluetoothReadsListsAndAddsEntries() throws Exception {
        // Adapter on and stub advertising, so the entries are read over Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sw.advertise();
        ActivityController<BLETimeR> c = openTimer(
                Robolectric.buildActivity(BLEMainActivity3.class, switchScreen(KEY)).setup().get());
        BLETimeR t = c.get();
        until(() -> t.list.getAdapter() != null && t.list.getAdapter().getCount() == 2);
        assertEquals("Relay 1", row(t.list, 0, R.id.txtTimeInfo));
        assertEquals(" On 00:10", row(t.list, 0, R.id.txtTimeInfo2));
        assertEquals("Relay 2", row(t.list, 1, R.id.txtTimeInfo));
        assertEquals(" Off 08:00", row(t.list, 1, R.id.txtTimeInfo4));

        t.findViewById(R.id.fab_time).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // Relay 3 chosen; the new entry copies E0's other fields, giving 2/511/0:00:10/1439:00:50.
        add.findViewById(R.id.radioRelay3).performClick();
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success snackbar comes only after the stub stored the entry.
        until(() -> snackbar(t, R.string.MsgTimesUpdateOk));
        assertEquals(Arrays.asList(E0, E1, "2/511/0:00:10/1439:00:50"), sw.entries());
        assertEquals("Relay 3", row(t.list, 2, R.id.txtTimeInfo));
        c.destroy();
    }

    @Test
    public void switchMenuOpensFaqAndTimerWhoseHashErrorAndUpReturn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sw.advertise();
        // HK00000000 differs from the stub's KEY, so the timer's exchange ends in a hash error.
        BLEMainActivity3 main = Robolectric.buildActivity(BLEMainActivity3.class, switchScreen("HK00000000")).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_faq);
        assertEquals(FAQActivity3.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ActivityController<BLETimeR> c = openTimer(main);
        BLETimeR t = c.get();
        // The error arrives as a bottom sheet whose description is BLEHashError.
        until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.description);
        assertEquals(t.getString(R.string.BLEHashError), msg.getText().toString());

        // Up restarts the switch screen with the same extras, wrong key included.
        shadowOf(t).clickMenuItem(android.R.id.home);
        Intent back = shadowOf(t).getNextStartedActivity();
        assertEquals(BLEMainActivity3.class.getName(), back.getComponent().getClassName());
        assertEquals(MAC, back.getStringExtra("device_blemac"));
        assertEquals("HK00000000", back.getStringExtra("device_ble_hashkey"));
        assertEquals(QUEUE, back.getStringExtra("S3device_q"));
        c.destroy();
    }

    @Test
    public void backAndDestroyWhileStillScanningForTheSwitch() {
        // Nothing advertises, so the timer is still scanning when back is pressed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<BLETimeR> c = openTimer(
                Robolectric.buildActivity(BLEMainActivity3.class, switchScreen(KEY)).setup().get());
        c.get().onBackPressed();
        assertEquals(BLEMainActivity3.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().destroy();
    }

    @Test
    public void mqttReadsModifiesAndDeletesThroughTheGateway() throws Exception {
        // The gateway stub has its own address and key and serves QUEUE.
        S3Gateway gw = new S3Gateway("AA:BB:CC:DD:EE:01", "GW3", QUEUE);
        // Frames for KEY plus the switch address in lower case without colons go to the switch
        // stub; sw.frames follows how many were exchanged.
        gw.attachSwitch(KEY + "cc1122334455", sw::reply);
        // Bluetooth stays off, so all traffic goes through the broker.
        gw.start(Utils.g_sw1mqttip);
        try {
            ActivityController<BLETimeR> c = openTimer(
                    Robolectric.buildActivity(BLEMainActivity3.class, switchScreen(KEY)).setup().get());
            BLETimeR t = c.get();
            until(() -> t.list.getAdapter() != null && t.list.getAdapter().getCount() == 2);
            assertEquals(" On 07:30", row(t.list, 1, R.id.txtTimeInfo2));
            // Reading both entries took three frames.
            assertEquals(3, sw.frames);

            AlertDialog edit = openRow(t, 1);
            TextView from = edit.findViewById(R.id.textViewOpStartTime);
            edit.findViewById(R.id.textViewOpEndTime).performClick();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            TimePicker tp = picker.findViewById(R.id.timePickerDialog);
            // The end is set to 08:00; the start field then reads 09:00, after the end, so saving
            // must fail with IncorrectOperatingTime.
            tp.setHour(8);
            tp.setMinute(0);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("09:00", from.getText().toString());
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> snackbar(t, R.string.IncorrectOperatingTime));

            edit = openRow(t, 0);
            // Moving row 0 to relay 2 rewrites its first field from 0 to 1 and takes three more
            // frames, six in all.
            edit.findViewById(R.id.radioRelay2).performClick();
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> sw.frames == 6);
            assertEquals(Arrays.asList("1/511/0:00:10/1439:00:50", E1), sw.entries());

            // The neutral button asks for deletion in a bottom sheet; idling shows it before its
            // submit is tapped.
            openRow(t, 0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.submit).performClick();
            // Two more frames remove E0, leaving only E1 in the stub and the list.
            until(() -> sw.frames == 8);
            assertEquals(Arrays.asList(E1), sw.entries());
            assertEquals(1, t.list.getAdapter().getCount());
            // The sending task is taken before destroy so its end can still be awaited.
            AsyncTask<?, ?, ?> sender = t.tt;
            c.destroy();
            until(() -> sender.getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            // The gateway stops even when an assertion fails.
            gw.stop();
        }
    }
}
