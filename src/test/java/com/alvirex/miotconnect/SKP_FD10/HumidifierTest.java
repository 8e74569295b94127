/*
 * Covers the humidifier screens: the scan screen that lists advertising humidifiers, asks for
 * location and closes without LE support, the control screen's help and timer items, and the
 * timer's plus and minus buttons that step once on a tap and repeat while held.
 * HumidifierAdvertiser delivers scan results, and idle() moves the main looper's fake clock in 1
 * ms steps so timed repeats fire on schedule.
 */
package com.alvirex.miotconnect.SKP_FD10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.stubs.HumidifierAdvertiser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HumidifierTest {
    /**
     * The humidifier's address, used as a scan result and expected as device_blemac.
     */
    static final String MAC = "C4:7C:8D:6A:12:34";

    @Before
    public void phone() {
        // Each test starts with LE support and the adapter on; tests needing otherwise change it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void idle(long ms) { // 1 ms at a time, so delays posted meanwhile run on time
        shadowOf(Looper.getMainLooper()).idle();
        for (long i = 0; i < ms; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsOnlyHumidifiersAndOpensOne() {
        // Location granted, so the scan starts at once and rescan stays hidden while it runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        HumidifierScanActivity scan = Robolectric.setupActivity(HumidifierScanActivity.class);
        assertEquals(View.GONE, scan.findViewById(R.id.btn_rescan).getVisibility());
        String name = HumidifierAdvertiser.humidifierName(MAC);
        // The same humidifier reported twice with different signal and another device once must
        // give one row.
        HumidifierAdvertiser.advertise(MAC, name, -60);
        HumidifierAdvertiser.advertise("11:22:33:44:55:66", "Mi Band 4", -70);
        HumidifierAdvertiser.advertise(MAC, name, -61);
        ListView list = scan.findViewById(R.id.BLElistView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("SKP-FD10V2 | " + MAC, ((TextView) row.findViewById(R.id.device_address)).getText().toString());

        // After 8 s of looper time the scan has stopped: rescan shows and no scan callback
        // remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.btn_rescan).getVisibility());
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());

        // Tapping the row opens the control screen with the advertised name and address.
        row.findViewById(R.id.selectItemLayout).performClick();
        Intent started = shadowOf(scan).getNextStartedActivity();
        assertEquals(HumidifierControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(name, started.getStringExtra("device_name"));
        assertEquals(MAC, started.getStringExtra("device_blemac"));

        // Rescan empties the list before new results arrive.
        scan.findViewById(R.id.btn_rescan).performClick();
        assertEquals(0, list.getCount());
    }

    @Test
    public void withoutLeSupportClosesWithoutScanning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create() runs: without LE support the screen finishes there, before any scan.
        HumidifierScanActivity scan = Robolectric.buildActivity(HumidifierScanActivity.class).create().get();
        assertTrue(scan.isFinishing());
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void locationSheetThenDenialSheet() {
        // Nothing granted, so the first sheet explains why location is needed.
        HumidifierScanActivity scan = Robolectric.setupActivity(HumidifierScanActivity.class);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.LocationgrantedMsgTitle),
                ((TextView) sheet.findViewById(R.id.sheetTitle)).getText().toString());
        // Submit asks for coarse location; idle(0) runs work posted by the tap.
        sheet.findViewById(R.id.submit).performClick();
        idle(0);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // A denial shows the second sheet and still starts no scan.
        scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(scan.getString(R.string.LocationNotgrantedMsgTitle),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sheetTitle)).getText().toString());
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    private static HumidifierControlActivity control() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), HumidifierControlActivity.class)
                .putExtra("device_name", "Smart Humidifier 1234").putExtra("device_blemac", MAC);
        return Robolectric.buildActivity(HumidifierControlActivity.class, in).setup().get();
    }

    @Test
    public void helpBackIsCanceled() {
        HumidifierControlActivity control = control();
        shadowOf(control).clickMenuItem(R.id.action_help);
        // Help is started for a result, and Back on it returns RESULT_CANCELED with "Canceled".
        ShadowActivity.IntentForResult help = shadowOf(control).getNextStartedActivityForResult();
        assertEquals(HumidifierHelpActivity.class.getName(), help.intent.getComponent().getClassName());
        HumidifierHelpActivity helpScreen = Robolectric.buildActivity(HumidifierHelpActivity.class, help.intent).setup().get();
        helpScreen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(helpScreen).getResultCode());
        assertEquals("Canceled", shadowOf(helpScreen).getResultIntent().getStringExtra("result"));
    }

    /**
     * An ACTION_UP at the view's origin ends a long press as lifting the finger would.
     */
    private static void release(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void holdRepeatsEvery25msAndTapStepsOnce() {
        ShadowChoreographer.setPaused(true); // else each redraw adds a 15 ms frame to the fake clock
        HumidifierControlActivity control = control();
        shadowOf(control).clickMenuItem(R.id.action_device_timerepeat);
        HumidifierTimeRepeat2 times = Robolectric.buildActivity(HumidifierTimeRepeat2.class,
                shadowOf(control).getNextStartedActivity()).setup().get();
        SeekBar open = times.findViewById(R.id.timeRpSeekOpen), close = times.findViewById(R.id.timeRpSeekClose);
        assertEquals("00:10", text(times, R.id.textViewStartTime));

        View plus = times.findViewById(R.id.btnOpenPlus);
        // The long press starts repeating; one second at one step per 25 ms gives 40 steps.
        plus.performLongClick();
        idle(1000);
        // 40 steps: 00:10 +5 min up to 03:00, then +10 min
        assertEquals("04:00", text(times, R.id.textViewStartTime));
        // The seek bar follows the text.
        assertEquals(66, open.getProgress());
        // Another second after release changes nothing: the repeat stopped.
        release(plus);
        idle(1000);
        assertEquals("04:00", text(times, R.id.textViewStartTime));

        View minus = times.findViewById(R.id.btnOpenMinus);
        // Three seconds of held minus reach the lower end, 00:01, with the seek bar at 0, and go
        // no further.
        minus.performLongClick();
        idle(3000);
        release(minus);
        assertEquals("00:01", text(times, R.id.textViewStartTime));
        assertEquals(0, open.getProgress());

        // One tap moves the close time a single step to 00:45 and starts no repeat, as the
        // unchanged text a second later shows.
        times.findViewById(R.id.btnCloseMinus).performClick();
        assertEquals("00:45", text(times, R.id.TextViewCloseTime));
        assertEquals(27, close.getProgress());
        idle(1000);
        assertEquals("00:45", text(times, R.id.TextViewCloseTime));
    }
}
