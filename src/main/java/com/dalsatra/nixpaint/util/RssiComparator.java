/*
 * Compares scan entries only by their Integer RSSI, with the arguments reversed so that larger
 * values sort first; the devices are ignored.
 */
package com.dalsatra.nixpaint.util;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Orders (device, RSSI) pairs strongest signal first: -50 dBm comes before -70 dBm.
 */
public class RssiComparator implements Comparator<Pair<BluetoothDevice, Integer>> {
    @Override
    public int compare(Pair<BluetoothDevice, Integer> a, Pair<BluetoothDevice, Integer> b) {
        return Integer.compare(b.second, a.second);
    }
}
