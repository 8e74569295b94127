/*
 * Keeps the device from a scan result, and matches compares by address so that repeated results
 * for the same device are recognized as that device.
 */
package com.alvirex.miotconnect;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device seen by the scanner.
 */
public class ExtendedBluetoothDevice {
    public final BluetoothDevice device;

    public ExtendedBluetoothDevice(final ScanResult scanResult) {
        this.device = scanResult.getDevice();
    }

    public boolean matches(final ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }
}
