/*
 * Wraps one GATT client connection and reports its events as broadcasts. A bound client calls
 * initialize, then connect with a device address. mGattCallback turns connection, discovery, write
 * and notification events into intents whose action is PREFIX plus a name; notifications carry the
 * characteristic bytes in the PREFIX + "EXTRA_DATA" extra. Services are discovered as soon as the
 * link comes up, so getSupportedGattServices has results after ACTION_GATT_SERVICES_DISCOVERED.
 * Unbinding closes the connection.
 */
package com.alvirex.miotconnect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * Holds the GATT connection to one device and broadcasts what happens on it.
 */
public class BluetoothLeService extends Service {
    /**
     * Every action and extra name is built as PREFIX + name, so receivers must filter on the full
     * string, e.g. PREFIX + "ACTION_GATT_CONNECTED".
     */
    private static final String PREFIX = "com.example.bluetooth.le.";

    /**
     * Null until initialize finds an adapter; connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connect and cleared by close; each public GATT method checks it for null and returns
     * false or null while it is unset.
     */
    private BluetoothGatt mBluetoothGatt;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; any change to connected starts discovery, whose
            // result arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so a listener waiting for this action gets no
            // reply.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Sent whatever the status, and the status is not put in the intent, so receivers
            // learn only that a write finished.
            broadcastUpdate("ACTION_GATT_DESCRIPTOR_WRITE");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastUpdate("ACTION_GATT_CHARACTERISTIC_WRITE");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final Intent intent = new Intent(PREFIX + "ACTION_DATA_AVAILABLE");
            intent.putExtra(PREFIX + "EXTRA_DATA", characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(PREFIX + action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        // autoConnect is false, so the stack makes one direct attempt; a non-null result only
        // means the attempt started, and the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        // Keeps the gatt object: the drop is reported as ACTION_GATT_DISCONNECTED, and the
        // connection's resources stay held until close.
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    private void close() {
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        // Clearing the field makes every later GATT call return false or null until connect runs
        // again.
        mBluetoothGatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // This only routes the peer's notifications to the callback; the peer starts sending them
        // once its client configuration descriptor is written through writeDescriptor.
        return mBluetoothGatt != null && mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return mBluetoothGatt != null && mBluetoothGatt.writeDescriptor(descriptor);
    }
}
