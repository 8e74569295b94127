/*
 * Reads every row of the device table into deviceList on each resume and shows it through
 * deviceListAdapter. ConnetListDevice builds a per-type intent from a row and opens that device's
 * screen. CheckVersion compares a device's firmware version with the app's value for its type.
 * showBottomSheetOptionList opens OptionSelectDialog and remembers the device, and
 * ConnetS3ListDevice then writes a chosen S3 into that device's bridge columns and reloads.
 */
package com.alvirex.miotconnect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.alvirex.miotconnect.SAP_S3.S3PlugUI;
import com.alvirex.miotconnect.SAP_SW3.BLEMainActivity3;
import com.alvirex.miotconnect.SKP_FD10.HumidifierControlActivity;
import com.alvirex.miotconnect.SKP_FD10.HumidifierScanActivity;
import com.alvirex.miotconnect.util.Tools;
import com.alvirex.miotconnect.util.Utils;

import java.util.ArrayList;

/**
 * The launcher: lists the registered devices and opens the one tapped.
 */
public class SMainActivity extends AppCompatActivity {

    /**
     * Cache from the last load; it is also where S3 rows are looked up for bridges and for the
     * option sheet.
     */
    ArrayList<deviceListItem> deviceList = new ArrayList<>();
    ListView deviceListView;
    OptionSelectDialog optionSelectDialog;
    /**
     * Set only by showBottomSheetOptionList, and ConnetS3ListDevice needs it set, so that method
     * must run first.
     */
    deviceListItem optionDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.changeLanguage(this);
        Utils.get_macaddress(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        Tools.setSystemBarColor(this);
        deviceListView = (ListView) findViewById(R.id.deviceListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes rows changed on other screens appear when the user
        // returns.
        loadDevices();
    }

    private void loadDevices() {
        // Cleared first so a reload does not append duplicates.
        deviceList.clear();
        DatabaseHelper mdbh = new DatabaseHelper(this);
        Cursor c = mdbh.selectQuery("SELECT * FROM device ORDER BY sno");
        while (c.moveToNext()) {
            deviceListItem d = new deviceListItem();
            // sno is read as text even though the column is INTEGER; ConnetListDevice compares it
            // with String.valueOf of a bridge_s3_sno.
            d.setSno(c.getString(c.getColumnIndex("sno")));
            d.setDeviceName(c.getString(c.getColumnIndex("device_name")));
            d.setDeviceQ(c.getString(c.getColumnIndex("device_q")));
            d.setDeviceType(c.getInt(c.getColumnIndex("device_type")));
            d.setDeviceLocal(c.getInt(c.getColumnIndex("device_local")));
            d.setDeviceSSID(c.getString(c.getColumnIndex("device_ssid")));
            d.setDeviceME(c.getInt(c.getColumnIndex("device_me")));
            d.setsVersion(c.getString(c.getColumnIndex("sversion")));
            d.setble_mac(c.getString(c.getColumnIndex("ble_mac")));
            d.setble_hashkey(c.getString(c.getColumnIndex("ble_hashkey")));
            d.setbridge_name(c.getString(c.getColumnIndex("bridge_name")));
            d.setbridge_mac(c.getString(c.getColumnIndex("bridge_mac")));
            d.setbridge_hashkey(c.getString(c.getColumnIndex("bridge_hashkey")));
            d.setsw_count(c.getInt(c.getColumnIndex("sw_count")));
            d.setbridge_s3_sno(c.getInt(c.getColumnIndex("bridge_s3_sno")));
            deviceList.add(d);
        }
        // The cursor is closed before its helper, and each load opens and closes its own
        // DatabaseHelper.
        c.close();
        mdbh.close();
        // Defaults to false when the preference has never been set.
        boolean isWhiteControlBack = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("whitecontrolback", false);
        deviceListView.setAdapter(new deviceListAdapter(this, deviceList, isWhiteControlBack));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_humidifier) {
            startActivity(new Intent(this, HumidifierScanActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An intent to an S3 screen with the extras that S3PlugUI and BLES3Export read.
     */
    static Intent s3Intent(Context context, Class<?> cls, deviceListItem device) {
        Intent i = new Intent(context, cls);
        i.putExtra("sno", device.getSno());
        i.putExtra("device_name", device.getDeviceName());
        i.putExtra("device_blemac", device.getble_mac());
        i.putExtra("device_ble_hashkey", device.getble_hashkey());
        i.putExtra("device_q", device.getDeviceQ());
        // device_local goes out as a String here, while ConnetListDevice also adds it as the int
        // extra iLocal.
        i.putExtra("device_local", String.valueOf(device.getDeviceLocal()));
        i.putExtra("device_ssid", device.getDeviceSSID());
        return i;
    }

    /**
     * Only S3, smart switch and humidifier rows open a screen; any other type returns without
     * starting anything.
     */
    public void ConnetListDevice(deviceListItem device) {
        Intent i;
        if (device.getDeviceType() == Utils.DEVICE_S3) {
            i = s3Intent(this, S3PlugUI.class, device);
            i.putExtra("sCWiFiSSID", Utils.getCSSID(this));
            // An S3 gets iMe as a String, while a smart switch gets it as an int below.
            i.putExtra("iMe", String.valueOf(device.getDeviceME()));
            i.putExtra("iLocal", device.getDeviceLocal());
        } else if (device.getDeviceType() == Utils.DEVICE_SMARTSWITCH) {
            i = new Intent(this, BLEMainActivity3.class);
            i.putExtra("sno", device.getSno());
            i.putExtra("device_name", device.getDeviceName());
            i.putExtra("device_blemac", device.getble_mac());
            i.putExtra("device_ble_hashkey", device.getble_hashkey());
            i.putExtra("iMe", device.getDeviceME());
            i.putExtra("iLocal", device.getDeviceLocal());
            i.putExtra("sw_count", device.getsw_count());
            // sno values start at 1, so a switch whose bridge_s3_sno is still 0 matches no row and
            // gets no S3device_q extra; since sno is unique, at most one row matches.
            for (deviceListItem s3 : deviceList) {
                if (s3.getSno().equals(String.valueOf(device.getbridge_s3_sno())))
                    i.putExtra("S3device_q", s3.getDeviceQ());
            }
        } else if (device.getDeviceType() == Utils.DEVICE_SKP_FD10B) {
            i = new Intent(this, HumidifierControlActivity.class);
            i.putExtra("device_name", device.getDeviceName());
            i.putExtra("device_blemac", device.getble_mac());
        } else {
            return;
        }
        startActivity(i);
    }

    /**
     * Returns 0, after showing FirmwareUpdateNeeded, only when Utils.VserionCheck of the device's
     * version against the app's value for its type returns 1. Every other result, and every type
     * other than S3, smart switch or S1, returns 1.
     */
    public int CheckVersion(deviceListItem device) {
        String appVersion;
        if (device.getDeviceType() == Utils.DEVICE_S3) appVersion = Utils.SAPS3_VERSION;
        else if (device.getDeviceType() == Utils.DEVICE_SMARTSWITCH) appVersion = Utils.SAPSW3_VERSION;
        else if (device.getDeviceType() == Utils.DEVICE_S1) appVersion = Utils.SPLUG_VERSION;
        else return 1;
        if (Utils.VserionCheck(device.getsVersion(), appVersion) == 1) {
            Utils.uShowRetMSG(this, getString(R.string.FirmwareUpdateNeeded));
            return 0;
        }
        return 1;
    }

    public void showBottomSheetOptionList(deviceListItem device) {
        // Built from the cached list, so it holds the S3 devices as of the last load.
        ArrayList<deviceListItem> s3List = new ArrayList<>();
        for (deviceListItem d : deviceList) {
            if (d.getDeviceType() == Utils.DEVICE_S3) s3List.add(d);
        }
        optionDevice = device;
        optionSelectDialog = new OptionSelectDialog(this, device, s3List);
        optionSelectDialog.show();
    }

    public void ConnetS3ListDevice(deviceListItem s3) {
        ContentValues cv = new ContentValues();
        cv.put("bridge_name", s3.getDeviceName());
        cv.put("bridge_mac", s3.getble_mac());
        cv.put("bridge_hashkey", s3.getble_hashkey());
        // Stored as an integer so that the string comparison in ConnetListDevice can match it with
        // this S3's sno.
        cv.put("bridge_s3_sno", Integer.valueOf(s3.getSno()));
        DatabaseHelper mdbh = new DatabaseHelper(this);
        // Only the four bridge columns of the remembered device's row change.
        mdbh.db.update("device", cv, "sno = ?", new String[]{optionDevice.getSno()});
        mdbh.close();
        optionSelectDialog.dismiss();
        // Reloaded so the list shows the new bridge at once.
        loadDevices();
    }
}
