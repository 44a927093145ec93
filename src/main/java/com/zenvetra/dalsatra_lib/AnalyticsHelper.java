/*
 * Builds Google Analytics event hits for a device connection and a color scan and sends them
 * through the caller's Tracker, with the library's version string as each event's category and a
 * comma-separated label.
 */
package com.zenvetra.dalsatra_lib;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

public class AnalyticsHelper {

    private static String getVersionString(Context context) {
        return context.getString(StringResources.version);
    }

    public static void sendDeviceConnectedEvent(Context context, com.google.android.gms.analytics.Tracker t, NixDevice device) {
        String version = getVersionString(context);
        // The label is model, firmware and device key joined by commas.
        String parameter = String.format(Locale.CANADA,"%s,%s,%s",
                device.getModelName(), device.getFirmwareVersion(), device.getDeviceKey());

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction("device_connected");
        builder.setCategory(version);
        builder.setLabel(parameter);

        t.send(builder.build());
    }

    public static void sendColorScannedEvent(Context context, com.google.android.gms.analytics.Tracker t,
                                             ColorSensor sensor, NixDevice device) {
        String version = getVersionString(context);

        // get the measured sensor values in RGB
        final double[] rgb = sensor.getRgbValues();

        // Example: RGB 0.5, 0.25, 1.0, colorId 9 and model mini2 give "0.50,0.25,1.00,0009,mini2";
        // Locale.CANADA keeps the decimal separator a period.
        String parameter = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s",
                        rgb[0], rgb[1], rgb[2], sensor.colorId, device.getModelName());

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction("color_scanned");
        builder.setCategory(version);
        builder.setLabel(parameter);
        // The color id is also sent as the event's numeric value.
        builder.setValue(sensor.colorId);

        t.send(builder.build());
    }

    /**
     * Returns true for every context and tag.
     */
    public static boolean isTrackingEnabled(Context context, String tag) {
        return true;
    }

    public static boolean isReportingEnabled(Context context, String tag) {
        return true;
    }
}
