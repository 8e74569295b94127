/*
 * Robolectric tests of BLES3Export. The first test grants permissions, enables the adapter and
 * BLE, launches the screen with a device's extras and reads the PIN it shows. It then checks that
 * the GATT server survives a pause and resume and drives requests through ExportPeer, comparing
 * each reply. The second test checks that without Bluetooth the screen finishes during create.
 */
package com.alvirex.miotconnect.SAP_S3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.alvirex.miotconnect.R;
import com.alvirex.miotconnect.stubs.ExportPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLES3ExportTest.NotifyingGattServer.class)
public class BLES3ExportTest {

    /**
     * Replaces both notifyCharacteristicChanged overloads, so whichever the activity calls, the
     * notified bytes go to the current peer.
     */
    @Implements(BluetoothGattServer.class)
    public static class NotifyingGattServer extends ShadowBluetoothGattServer {
        /**
         * Static because Robolectric builds shadow instances itself; it is set before the first
         * request.
         */
        static ExportPeer peer;

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
            // The older overload takes no value argument, so the characteristic's current value is
            // forwarded.
            peer.notified(device, c, c.getValue());
            return true;
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm, byte[] value) {
            peer.notified(device, c, value);
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    @Test
    public void peerWithThePinGetsNameAndSsidOthersGetErrors() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the runtime permissions the screen checks before it opens its server and
        // advertises.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(app, BLES3Export.class).putExtra("sno", "7").putExtra("device_name", "Desk plug")
                .putExtra("device_blemac", "C4:7F:51:00:12:AB").putExtra("device_ble_hashkey", "HK3A91")
                .putExtra("device_q", "miot/S3-0012AB").putExtra("device_local", "0").putExtra("device_ssid", "HomeNet");
        ActivityController<BLES3Export> screen = Robolectric.buildActivity(BLES3Export.class, intent).setup();
        String pin = ((TextView) screen.get().findViewById(R.id.textViewPW)).getText().toString();
        BluetoothGattServer server = ReflectionHelpers.getField(screen.get(), "mGattServer");
        screen.pause().resume();
        // The same server object after resume shows that resuming does not create a new server.
        assertSame(server, ReflectionHelpers.getField(screen.get(), "mGattServer"));
        ExportPeer peer = new ExportPeer(server, "5A:11:22:33:44:55");
        NotifyingGattServer.peer = peer;

        // Expected replies are the three-digit code, three digits equal to the value's length, and
        // the value: 009 for the nine characters of "Desk plug", 007 for "HomeNet".
        assertEquals("001009Desk plug", peer.ask(pin + "001"));
        assertEquals("006007HomeNet", peer.ask(pin + "006"));
        // Adding one modulo 10000 and padding to four digits always gives a different four-digit
        // PIN, e.g. 9999 becomes 0000.
        String wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);
        assertEquals("9995ERROR", peer.ask(wrong + "001"));
        // With the right PIN but code 009 the reply is 000, then 005 for the five letters of
        // ERROR, then ERROR.
        assertEquals("000005ERROR", peer.ask(pin + "009"));
        assertEquals("9995ERROR", peer.ask("12"));
        for (int i = 0; i < 3; i++) peer.ask(wrong + "001");
        // After further wrong-PIN requests, even the right PIN is answered with 9995ERROR.
        assertEquals("9995ERROR", peer.ask(pin + "001"));
        screen.pause().stop().destroy();
    }

    @Test
    public void phoneWithoutBluetoothClosesTheExport() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BLES3Export.class).putExtra("sno", "7").putExtra("device_name", "Desk plug")
                .putExtra("device_local", "0");
        // Only create runs, so isFinishing being true shows that onCreate itself called finish.
        assertTrue(Robolectric.buildActivity(BLES3Export.class, intent).create().get().isFinishing());
    }
}
