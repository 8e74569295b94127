/*
 * Stands in for the other phone that imports an S3 gateway from BLES3Export: it connects to the GATT
 * server, writes PIN + command to LOCAL_TIME_INFO and keeps the CURRENT_TIME notifications sent to it.
 */
package com.alvirex.miotconnect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import com.alvirex.miotconnect.SAP_S3.BleS3ExportProfile;

import java.util.ArrayList;
import java.util.List;

public class ExportPeer {
    public final BluetoothDevice device;
    public final List<String> received = new ArrayList<>();
    private final BluetoothGattServer server;
    private int requestId;

    public ExportPeer(BluetoothGattServer server, String address) {
        this.server = server;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(server).notifyConnection(device);
    }

    public String ask(String pinAndCommand) {
        BluetoothGattCharacteristic c = server.getService(BleS3ExportProfile.SERVICE_UUID)
                .getCharacteristic(BleS3ExportProfile.LOCAL_TIME_INFO);
        int before = received.size();
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId, c, false, true, 0, pinAndCommand.getBytes());
        return received.size() > before ? received.get(received.size() - 1) : null;
    }

    public void notified(BluetoothDevice to, BluetoothGattCharacteristic c, byte[] value) {
        if (to.equals(device) && BleS3ExportProfile.CURRENT_TIME.equals(c.getUuid())) received.add(new String(value));
    }
}
