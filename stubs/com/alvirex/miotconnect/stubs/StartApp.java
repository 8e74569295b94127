// Stands in for the phone that runs the app: Robolectric hosts Android here. It starts the device
// stand-ins, registers them in the app's database, opens the launcher SMainActivity and prints what
// its screen shows. Run by the start command (`bash build/test.sh -Pstart`), not by the tests.
package com.alvirex.miotconnect.stubs;

import android.content.ContentValues;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvirex.miotconnect.DatabaseHelper;
import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.SMainActivity;
import com.alvirex.miotconnect.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Registers a device in the app's database as the app's own registration would. */
    public static long register(DatabaseHelper mdbh, String name, int type, String version, String mac,
                                 String hashkey, String q, int swCount, long bridge) {
        ContentValues cv = new ContentValues();
        cv.put("device_name", name);
        cv.put("device_type", type);
        cv.put("device_local", 0);
        cv.put("device_me", 1);
        cv.put("sversion", version);
        cv.put("ble_mac", mac);
        cv.put("ble_hashkey", hashkey);
        cv.put("device_q", q);
        cv.put("device_ssid", "HomeWiFi");
        cv.put("sw_count", swCount);
        cv.put("bridge_s3_sno", bridge);
        return mdbh.db.insert("device", null, cv);
    }

    @Test
    public void start() throws Exception {
        Utils.g_mqttip = Utils.g_sw1mqttip = System.getenv("MQTT_BROKER");
        S3Gateway gateway = new S3Gateway("C4:7F:51:00:12:AB", "HK3A91", "miot/S3-0012AB");
        SmartSwitch sw = new SmartSwitch("F0:08:D1:6A:3C:10", "HKSW72");
        gateway.attachSwitch(sw.key + sw.address.toLowerCase().replace(":", ""), sw::reply);
        gateway.start(Utils.g_mqttip);
        try {
            DatabaseHelper mdbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
            long s3 = register(mdbh, "S3 gateway", Utils.DEVICE_S3, Utils.SAPS3_VERSION, gateway.address,
                    gateway.hashKey, gateway.deviceQ, 0, 0);
            register(mdbh, "Hall switch", Utils.DEVICE_SMARTSWITCH, Utils.SAPSW3_VERSION, sw.address, sw.key, "", 3, s3);
            String humidifier = "D8:A0:1D:40:7E:32";
            register(mdbh, HumidifierAdvertiser.humidifierName(humidifier), Utils.DEVICE_SKP_FD10B, "", humidifier,
                    "", "", 0, 0);
            mdbh.close();

            SMainActivity main = Robolectric.setupActivity(SMainActivity.class);
            System.out.println(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
            ListView list = (ListView) main.findViewById(R.id.deviceListView);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println(text(row, R.id.label1) + " | " + text(row, R.id.labelsub1).trim() + " | "
                        + text(row, R.id.labelsub2));
            }
        } finally {
            gateway.stop();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
