/*
 * Callbacks through which a GATT server side reports devices joining or leaving and client
 * configuration values, passes log text, and requests responses or echoed notifications.
 */
package com.alvirex.miotconnect.SAP_SW3;

import android.bluetooth.BluetoothDevice;

public interface GattServerActionListener {
    void addDevice(BluetoothDevice device);

    void addClientConfiguration(BluetoothDevice device, byte[] value);

    void removeDevice(BluetoothDevice device);

    void log(String msg);

    void sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value);

    void notifyCharacteristicEcho(byte[] value);
}
