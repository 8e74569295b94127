/*
 * Tests the device list screen against three devices written to the database before each test: an
 * S3 gateway, a switch registered with 2 and a humidifier, listed in that order. Rows show each
 * type's labels, taps open the matching device screen with its extras, and each row's menu button
 * opens a sheet whose action depends on the type: export for a gateway on current firmware, a
 * firmware warning otherwise, and gateway choice for a switch. Settings and rows are changed
 * before a new screen is set up to read them.
 */
package com.alvirex.miotconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvirex.miotconnect.SAP_S3.BLES3Export;
import com.alvirex.miotconnect.SAP_S3.S3PlugUI;
import com.alvirex.miotconnect.SAP_SW3.BLEMainActivity3;
import com.alvirex.miotconnect.SKP_FD10.HumidifierControlActivity;
import com.alvirex.miotconnect.SKP_FD10.HumidifierScanActivity;
import com.alvirex.miotconnect.stubs.StartApp;
import com.alvirex.miotconnect.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SMainActivityTest {

    @Before
    public void registerDevices() {
        // The gateway gets the current S3 firmware and queue s3queue; the switch gets no queue
        // until a gateway is chosen.
        DatabaseHelper mdbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        StartApp.register(mdbh, "Gateway", Utils.DEVICE_S3, Utils.SAPS3_VERSION, "AA:BB:CC:00:00:01", "S3KEY", "s3queue", 0, 0);
        StartApp.register(mdbh, "Hall switch", Utils.DEVICE_SMARTSWITCH, Utils.SAPSW3_VERSION, "AA:BB:CC:00:00:02", "SWKEY", "", 2, 0);
        StartApp.register(mdbh, "Smart Humidifier", Utils.DEVICE_SKP_FD10B, "", "AA:BB:CC:00:00:03", "", "", 0, 0);
        mdbh.close();
    }

    private View row(SMainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.deviceListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOneRowPerDeviceWithItsTypeLabels() {
        SMainActivity activity = Robolectric.setupActivity(SMainActivity.class);
        // One row per registered device, in registration order.
        assertEquals(3, ((ListView) activity.findViewById(R.id.deviceListView)).getAdapter().getCount());
        View s3 = row(activity, 0), sw = row(activity, 1), hum = row(activity, 2);
        assertEquals("Gateway", text(s3, R.id.label1));
        // Sub-labels end in two spaces: the gateway's names its online mode, the switch's its
        // count and model, the humidifier's its model.
        assertEquals(activity.getString(R.string.csLabel_onlineMode) + "  ", text(s3, R.id.labelsub1));
        assertEquals("AA:BB:CC:00:00:01", text(s3, R.id.labelsub2));
        assertEquals("2 " + activity.getString(R.string.SmartSwitchModel_SW) + "  ", text(sw, R.id.labelsub1));
        assertEquals("SKP-FD10V2  ", text(hum, R.id.labelsub1));
        assertEquals("AA:BB:CC:00:00:03", text(hum, R.id.labelsub2));
        assertFalse(((TextView) s3.findViewById(R.id.label1)).getCurrentTextColor() == Color.WHITE);

        // A second screen set up after the preference is written must draw names in white.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("whitecontrolback", true).commit();
        SMainActivity dark = Robolectric.setupActivity(SMainActivity.class);
        assertEquals(Color.WHITE, ((TextView) row(dark, 0).findViewById(R.id.label1)).getCurrentTextColor());
    }

    @Test
    public void tapOnRowOpensTheDeviceScreen() {
        SMainActivity activity = Robolectric.setupActivity(SMainActivity.class);
        // Tap targets differ by row: DeviceIcon for gateway and humidifier, selectItemLayout for
        // the switch.
        row(activity, 0).findViewById(R.id.DeviceIcon).performClick();
        Intent s3 = shadowOf(activity).getNextStartedActivity();
        assertEquals(S3PlugUI.class.getName(), s3.getComponent().getClassName());
        // The S3 screen gets iMe and device_local as strings; the switch screen gets iMe and
        // sw_count as ints.
        assertEquals(1, (int) Integer.valueOf(s3.getStringExtra("iMe")));
        assertEquals(0, (int) Integer.valueOf(s3.getStringExtra("device_local")));
        assertEquals("s3queue", s3.getStringExtra("device_q"));
        assertEquals("S3KEY", s3.getStringExtra("device_ble_hashkey"));

        row(activity, 1).findViewById(R.id.selectItemLayout).performClick();
        Intent sw = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLEMainActivity3.class.getName(), sw.getComponent().getClassName());
        assertEquals("AA:BB:CC:00:00:02", sw.getStringExtra("device_blemac"));
        assertEquals(2, sw.getIntExtra("sw_count", 0));
        assertEquals(1, sw.getIntExtra("iMe", 0));

        row(activity, 2).findViewById(R.id.DeviceIcon).performClick();
        Intent hum = shadowOf(activity).getNextStartedActivity();
        assertEquals(HumidifierControlActivity.class.getName(), hum.getComponent().getClassName());
        assertEquals("Smart Humidifier", hum.getStringExtra("device_name"));
        assertEquals("AA:BB:CC:00:00:03", hum.getStringExtra("device_blemac"));

        shadowOf(activity).clickMenuItem(R.id.action_add_humidifier);
        assertEquals(HumidifierScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionSheetExportsAnS3OnlyWithCurrentFirmware() {
        SMainActivity activity = Robolectric.setupActivity(SMainActivity.class);
        row(activity, 0).findViewById(R.id.imgExMenu).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // For a gateway on current firmware the menu button opens an OptionSelectDialog whose
        // submit starts export.
        assertTrue(sheet instanceof OptionSelectDialog);
        sheet.findViewById(R.id.submit).performClick();
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLES3Export.class.getName(), export.getComponent().getClassName());
        assertEquals("0", export.getStringExtra("device_local"));
        assertEquals("HomeWiFi", export.getStringExtra("device_ssid"));

        DatabaseHelper mdbh = new DatabaseHelper(activity);
        // Setting the stored version to 1.0.3 must make the list refuse export.
        mdbh.db.execSQL("UPDATE device SET sversion = '1.0.3' WHERE device_type = ?", new Object[]{Utils.DEVICE_S3});
        mdbh.close();
        // A new screen reads the changed row and shows a FirmwareUpdateNeeded alert instead of the
        // sheet.
        SMainActivity old = Robolectric.setupActivity(SMainActivity.class);
        row(old, 0).findViewById(R.id.imgExMenu).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof OptionSelectDialog);
        assertEquals(old.getString(R.string.FirmwareUpdateNeeded),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void switchPicksItsGateway() {
        SMainActivity activity = Robolectric.setupActivity(SMainActivity.class);
        row(activity, 1).findViewById(R.id.imgExMenu).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // For a switch, submit turns the sheet into a gateway list; only the S3 device appears.
        sheet.findViewById(R.id.submit).performClick();
        ListView gateways = (ListView) sheet.findViewById(R.id.gatewayListView);
        ListAdapter adapter = gateways.getAdapter();
        assertEquals(1, adapter.getCount());
        View gatewayRow = adapter.getView(0, null, gateways);
        assertEquals("Gateway", text(gatewayRow, R.id.label1));
        // Choosing the gateway closes the sheet once the main looper has run.
        gatewayRow.findViewById(R.id.selectItemLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());

        // The switch screen then gets the chosen gateway's queue as S3device_q.
        row(activity, 1).findViewById(R.id.DeviceIcon).performClick();
        assertEquals("s3queue", shadowOf(activity).getNextStartedActivity().getStringExtra("S3device_q"));
    }
}
