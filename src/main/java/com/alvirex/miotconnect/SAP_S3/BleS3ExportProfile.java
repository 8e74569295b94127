/*
 * Builds a new primary GATT service object on each call, for a GATT server to add. CURRENT_TIME
 * can be read and notified; LOCAL_TIME_INFO can be read and written.
 */
package com.alvirex.miotconnect.SAP_S3;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The GATT service that BLES3Export serves: the client writes to LOCAL_TIME_INFO and is notified on
 * CURRENT_TIME.
 */
public class BleS3ExportProfile {
    /**
     * All four UUIDs are 16-bit values placed in the Bluetooth base UUID, so only their first
     * group differs.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public static final UUID CURRENT_TIME = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCAL_TIME_INFO = UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BluetoothGattService createTimeService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // PROPERTY_NOTIFY tells clients they may subscribe; they do so by writing the
        // CLIENT_CONFIG descriptor added below, which is why that descriptor is writable as well
        // as readable.
        BluetoothGattCharacteristic currentTime = new BluetoothGattCharacteristic(CURRENT_TIME,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        currentTime.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        // Properties advertise what a client may try, and permissions decide what the server
        // allows; here both permit reading and writing.
        BluetoothGattCharacteristic localTime = new BluetoothGattCharacteristic(LOCAL_TIME_INFO,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Characteristics appear in the service in the order they are added.
        service.addCharacteristic(currentTime);
        service.addCharacteristic(localTime);
        return service;
    }
}
