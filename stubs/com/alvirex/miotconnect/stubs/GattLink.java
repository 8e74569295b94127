// Stands in for the radio link between the app and a stand-in BLE device under Robolectric: it
// exposes the device's service on the app's GATT connection, passes the app's GATT callbacks on, and
// hands each write of the app to the device.
package com.alvirex.miotconnect.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

abstract class GattLink extends BluetoothGattCallback {
    final BluetoothGattCallback app;

    GattLink(BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic notify) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
    }

    /** The device's answer to text the app wrote. */
    abstract void written(BluetoothGatt g, String text);

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        app.onConnectionStateChange(g, status, state);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicWrite(g, c, status);
        written(g, new String(c.getValue(), UTF_8));
    }
}
