// Stands in for SKP-FD10V2 humidifiers (and other BLE devices nearby) advertising to a legacy LE
// scan (BluetoothAdapter.startLeScan) under Robolectric.
package com.alvirex.miotconnect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

public class HumidifierAdvertiser {

    /** The name a humidifier advertises: "Smart Humidifier" and the last two bytes of its address. */
    public static String humidifierName(String address) {
        return "Smart Humidifier " + address.substring(12).replace(":", "");
    }

    /** Sends one advertising packet (flags, complete local name) to every running LE scan. */
    public static BluetoothDevice advertise(String address, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + n.length];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        record[3] = (byte) (n.length + 1); record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(new String(record, 5, record[3] - 1, StandardCharsets.UTF_8));
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
            cb.onLeScan(device, rssi, record);
        return device;
    }
}
