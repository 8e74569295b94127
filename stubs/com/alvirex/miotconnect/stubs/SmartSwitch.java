/*
 * Stands in for the smart switch (SAP SW3): keeps its repeat-timer entries and answers BLETimeR's
 * frames (hash key + 888 handshake, 699 reads, 600 writes). Replies start with the hash key in
 * 10 characters. Over BLE (service 1523: 1525 written, 1524 notifies) only the 600 terminator of
 * a write is answered; through S3Gateway, reply() answers every frame.
 */
package com.alvirex.miotconnect.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SmartSwitch {
    private static final String BASE = "-1212-efde-1523-785feabcd123";
    public final String address;
    public final String key;
    public volatile int frames;
    private List<String> entries;
    private final List<String> written = new ArrayList<>();

    public SmartSwitch(String address, String key, String... entries) {
        this.address = address;
        this.key = key;
        this.entries = new ArrayList<>(Arrays.asList(entries));
    }

    public synchronized List<String> entries() {
        return new ArrayList<>(entries);
    }

    public synchronized String reply(String data) {
        frames++;
        String head = String.format("%-10.10s", key);
        if (!data.startsWith(key)) return head + "999=001=ERROR";
        String m = data.substring(key.length());
        if (m.startsWith("888")) return head + "888=001=" + m.substring(3) + "=" + entries.size() + "=OK";
        int n = Integer.parseInt(m.substring(3, 5));
        if (m.startsWith("699")) {
            if (n == 99) return head + "699=99=" + entries.size() + "=0=OK";
            String e = entries.get(n - 1);
            return head + String.format("699=%02d=%s=%d=OK", n, e, e.length());
        }
        if (!m.startsWith("600")) return null;
        if (n == 99) {
            entries = new ArrayList<>(written);
            return head + "600=888=99=" + entries.size();
        }
        String e = m.substring(7, 7 + Integer.parseInt(m.substring(5, 7)));
        if (n == 0) written.clear();
        if (!e.isEmpty()) written.add(e);
        return head + String.format("600=888=%02d=%02d", n, e.length());
    }

    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::serve);
        byte[] adv = {2, 1, 6, 4, 9, 'S', 'W', '3'};
        ((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner()))
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0));
    }

    private void serve(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid("1523"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("1524"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("1525"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        new GattLink(gatt, service, notify) {
            @Override
            void written(BluetoothGatt g, String data) {
                String r = reply(data);
                if (r == null || r.contains("600=888=") && !r.contains("600=888=99=")) return;
                synchronized (notify) {
                    notify.setValue(r.getBytes(StandardCharsets.US_ASCII));
                    // The notification is delivered right away, on the same thread and from inside
                    // the app's onCharacteristicWrite callback; on Android a notification from a
                    // remote device arrives as a separate onCharacteristicChanged callback, not
                    // from within the write callback.
                    app.onCharacteristicChanged(g, notify);
                }
            }
        };
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(address);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + BASE);
    }
}
