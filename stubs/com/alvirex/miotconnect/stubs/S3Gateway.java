/*
 * Stands in for the S3 plug/gateway: answers S3PlugUI's frames over MQTT (on its device_q topic) and over
 * BLE under Robolectric (characteristic 0x2AAA), keeps power, mood and its clock in its zone, and passes
 * BLETimeR's "100" frames to the smart switches attached behind it.
 */
package com.alvirex.miotconnect.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

public class S3Gateway {
    static final UUID SERVICE = UUID.fromString("0000aaa0-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("00002aaa-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String hashKey;
    public final String deviceQ;
    public volatile boolean power = true;
    public volatile boolean mood;
    public String zone = "Asia/Seoul";
    public Clock clock = Clock.systemUTC();
    private final Map<String, UnaryOperator<String>> switches = new ConcurrentHashMap<>();
    private BlockingConnection mqtt;
    private Thread loop;
    private volatile boolean running;

    public S3Gateway(String address, String hashKey, String deviceQ) {
        this.address = address;
        this.hashKey = hashKey;
        this.deviceQ = deviceQ;
    }

    public void attachSwitch(String key, UnaryOperator<String> sw) {
        switches.put(key, sw);
    }

    public void start(String brokerUrl) throws Exception {
        MQTT client = new MQTT();
        client.setHost(brokerUrl);
        client.setClientId("S3" + hashKey);
        mqtt = client.blockingConnection();
        mqtt.connect();
        mqtt.subscribe(new Topic[]{new Topic(deviceQ, QoS.AT_MOST_ONCE)});
        running = true;
        loop = new Thread(this::serve);
        loop.start();
    }

    public void stop() throws Exception {
        running = false;
        loop.join();
        mqtt.disconnect();
    }

    private void serve() {
        try {
            while (running) {
                Message m = mqtt.receive(100, TimeUnit.MILLISECONDS);
                if (m == null) continue;
                m.ack();
                String frame = new String(m.getPayload(), UTF_8);
                String code = frame.substring(0, 3);
                String head = code.equals("100") ? switchKey(frame.substring(3))
                        : frame.startsWith(hashKey, 3) ? hashKey : null;
                if (head == null) continue;
                String rest = frame.substring(3 + head.length());
                String data = rest.substring(33, 33 + Integer.parseInt(rest.substring(30, 33).trim()));
                String reply = code.equals("100") ? switches.get(head).apply(data) : mqttReply(code, data);
                if (reply != null) mqtt.publish(rest.substring(0, 30), reply.getBytes(UTF_8), QoS.AT_MOST_ONCE, false);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String switchKey(String text) {
        for (String key : switches.keySet())
            if (text.startsWith(key)) return key;
        return null;
    }

    private String mqttReply(String code, String data) {
        char cmd = (char) Integer.parseInt(code, 16);
        if (!apply(cmd, data)) return null;
        String payload = cmd == '`' ? status() : String.format("%03d", (cmd == 'T' ? power : mood) ? 1 : 0);
        return code + String.format("%-9.9s", hashKey) + payload;
    }

    private String bleReply(String frame) {
        char cmd = frame.charAt(0);
        if (!frame.startsWith(hashKey, 1)) return null;
        int at = 2 + hashKey.length();
        if (!apply(cmd, frame.substring(at, at + frame.charAt(at - 1)))) return null;
        String payload = cmd == '`' ? status() : String.valueOf((char) ((cmd == 'T' ? power : mood) ? 1 : 0));
        return "" + cmd + (char) payload.length() + payload;
    }

    private boolean apply(char cmd, String data) {
        boolean on = data.equals("1") || data.equals("\u0001");
        if (cmd == 'T') power = on;
        else if (cmd == 'U') mood = on;
        return cmd == 'T' || cmd == 'U' || cmd == '`';
    }

    private String status() {
        return (power ? 1 : 0) + "=" + (mood ? 1 : 0) + "="
                + ZonedDateTime.now(clock.withZone(ZoneId.of(zone))).format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
    }

    public void attachBle() {
        shadowOf(device()).setGattConnectionInterceptor(this::connected);
    }

    public void advertise() {
        byte[] adv = {2, 1, 6, 7, 9, 'S', 'A', 'P', '-', 'S', '3'};
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback cb : scanner.getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
        ch.addDescriptor(config);
        service.addCharacteristic(ch);
        new GattLink(gatt, service, ch) {
            @Override
            void written(BluetoothGatt g, String text) {
                String reply = bleReply(text);
                if (reply == null || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
                BluetoothGattCharacteristic note = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                note.setValue(reply.getBytes(UTF_8));
                new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicChanged(g, note));
            }
        };
        shadowOf(gatt).notifyConnection(address);
    }
}
