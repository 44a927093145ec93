/*
 * Maps IDevice events to app naming through default methods. An implementer writes the five
 * app-named methods plus onConnecting, onDisconnected, onError and onScanComplete.
 */
package com.zenvetra.dalsatra_lib;

/**
 * The app-side listener of a {@link NixDevice}: each device event is handed on under the name the
 * app uses. A scan status arrives as an error with the status as its code, so status 2 (ambient
 * light) reaches onError(2, ...).
 */
public interface NixDeviceCallback extends IDevice {
    void onConnected();

    void onApiCheckFailed(String lockString);

    void onGattStatus(int errorCode, String description);

    void onBatteryUpdated();

    void onStatusChanged();

    /**
     * If an implementer overrides any of these defaults, the mapping is cut and the app-named
     * method is no longer called for that event.
     */
    @Override
    default void onDeviceReady() {
        onConnected();
    }

    @Override
    default void onDeviceNotVerified(String serialNumber) {
        onApiCheckFailed(serialNumber);
    }

    @Override
    default void onScanStatus(int status, String message) {
        onError(status, message);
    }

    @Override
    default void onBatteryLevelChanged() {
        onBatteryUpdated();
    }

    @Override
    default void onUsbStateChanged() {
        onStatusChanged();
    }
}
