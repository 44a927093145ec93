/*
 * Declares the device callbacks, from connection and verification to scan results, battery and USB
 * changes; NixDeviceCallback maps several of them to app-side names.
 */
package com.zenvetra.dalsatra_lib;

import java.util.ArrayList;

/**
 * Receives the events of a {@link NixDevice}. NixDevice posts each of them on the main thread.
 */
public interface IDevice {
    void onConnecting();

    void onDeviceReady();

    void onDeviceNotVerified(String serialNumber);

    void onDisconnected();

    void onError(int errorCode, String message);

    void onScanStatus(int status, String message);

    void onScanComplete(ArrayList<ColorSensor> colorSensors);

    void onBatteryLevelChanged();

    void onUsbStateChanged();
}
