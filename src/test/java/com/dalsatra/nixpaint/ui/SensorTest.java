/*
 * Runs MainActivity's scan screen against the NixSensorStandIn shadows, which the tests steer
 * through system properties for the number of devices found, the ambient light and the colour
 * reported. pressBottomButton taps the scan fragment's main button and runs twenty seconds. The
 * first press connects through the dialog and the next takes a reading. scannedLab reads the
 * fragment's private result. reset clears the properties after each test so they do not carry into
 * the next.
 */
package com.dalsatra.nixpaint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.dalsatra.nixpaint.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.TestSupport;
import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSensor;
import com.zenvetra.dalsatra_lib.ColorSpace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import standin.nix.NixSensorStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NixSensorStandIn.class, NixSensorStandIn.Adapter.class})
public class SensorTest {
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ScanFragment scan;

    @Before
    public void start() throws Exception {
        TestSupport.resetSingletons();
        // Registration happens before the activity is built, so MainActivity finds the sensor from
        // the start.
        NixSensorStandIn.register(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The scan fragment is the first content MainActivity shows.
        scan = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    @After
    public void reset() {
        System.clearProperty("nix.standin.devices");
        System.clearProperty("nix.standin.ambient");
        System.clearProperty("nix.standin.color");
    }

    private void pressBottomButton() {
        ((Button) scan.getView().findViewById(R.id.bottom_button)).performClick();
        // Twenty seconds of looper time covers a connection search or a reading, staying under the
        // 30 s search timeout.
        TestSupport.runFor(20);
    }

    static double[] scannedLab(ScanFragment fragment) throws Exception {
        // scannedColor is private, so it is read by reflection, and null means no reading was
        // kept.
        Field field = ScanFragment.class.getDeclaredField("scannedColor");
        field.setAccessible(true);
        return (double[]) field.get(fragment);
    }

    @Test
    public void connectsThroughDialogAndScansSampleColour() throws Exception {
        // The colour the sensor reports is given as a hex RGB string.
        System.setProperty("nix.standin.color", "#3366CC");
        pressBottomButton();
        assertEquals(ScanFragment.ConnectionState.connected, scan.connectionState);
        assertEquals(NixSensorStandIn.SERIAL, scan.sensorSerial);
        assertEquals("pro2", scan.sensorModel);
        assertEquals(75, scan.sensor.getBatteryPercent());

        pressBottomButton();
        // The expected Lab is built from the same RGB 0x33, 0x66, 0xCC through XYZ, in DEFAULT and
        // then REFERENCE. The reading may differ from it by less than 0.5 deltaE.
        double[] expected = ColorConverter.xyzToLab(ColorConverter.rgbToXyz(new short[] {0x33, 0x66, 0xCC}, ColorSpace.DEFAULT), ColorSpace.REFERENCE);
        assertTrue(ColorConverter.deltaE(expected, scannedLab(scan)) < 0.5);
    }

    @Test
    public void drawerShowsDeviceInfoAndDisconnects() {
        pressBottomButton();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().findItem(R.id.device_info_section).isVisible());
        // The battery title is formatted from the same string resource with 75.
        assertEquals(activity.getString(R.string.device_battery_level, 75), navigation.getMenu().findItem(R.id.nav_battery).getTitle().toString());
        // Selecting the device id opens the info dialog, which ShadowDialog returns as the latest
        // one.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_device_id));
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(NixSensorStandIn.NAME, ((TextView) info.findViewById(R.id.device_name_label)).getText().toString());
        assertEquals("pro2", ((TextView) info.findViewById(R.id.device_hardware_label)).getText().toString());
        assertEquals(NixSensorStandIn.SERIAL, ((TextView) info.findViewById(R.id.device_serial_label)).getText().toString());
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_disconnect));
        // Disconnecting takes a second of looper time before the state and the drawer section
        // change.
        TestSupport.runFor(1);
        assertEquals(ScanFragment.ConnectionState.disconnected, scan.connectionState);
        assertFalse(navigation.getMenu().findItem(R.id.device_info_section).isVisible());
    }

    private TextView connectionError() {
        // The error text lives in the connect dialog, which is found by its tag.
        ConnectDeviceDialogFragment dialog = (ConnectDeviceDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connect_dialog");
        return dialog.getDialog().findViewById(R.id.connection_error);
    }

    @Test
    public void twoStrongSensorsAreRefused() {
        // Two devices found at once are refused with the multiple-devices message.
        System.setProperty("nix.standin.devices", "2");
        pressBottomButton();
        assertEquals(ScanFragment.ConnectionState.disconnected, scan.connectionState);
        assertEquals(activity.getString(R.string.device_search_multiple, activity.getString(R.string.device_phone)), connectionError().getText().toString());
        // Coming back to the dialog scans again, and that scan reports its own outcome.
        System.setProperty("nix.standin.devices", "0");
        controller.pause().resume();
        // 31 s is just past the 30 s search, so the second scan has reported its timeout.
        TestSupport.runFor(31);
        assertEquals(activity.getString(R.string.device_search_timeout), connectionError().getText().toString());
    }

    @Test
    public void noSensorNearbyTimesOut() {
        System.setProperty("nix.standin.devices", "0");
        pressBottomButton();
        // A scan started again on resume runs its full 30 s; the first scan's timer is gone.
        controller.pause().resume();
        // The first scan began about 20 s earlier, so after 15 s more it would have timed out at
        // 35 s had its timer survived, yet the error is still empty. 16 s more makes 31 s for the
        // new scan, past its 30 s.
        TestSupport.runFor(15);
        assertEquals("", connectionError().getText().toString());
        TestSupport.runFor(16);
        assertEquals(activity.getString(R.string.device_search_timeout), connectionError().getText().toString());
        assertEquals(ScanFragment.ConnectionState.disconnected, scan.connectionState);
    }

    @Test
    public void ambientLightStopsTheScan() throws Exception {
        pressBottomButton();
        // Ambient light is raised only after connecting, so it applies to the reading taken by the
        // second press.
        System.setProperty("nix.standin.ambient", "200");
        pressBottomButton();
        assertEquals(ScanFragment.ConnectionState.connected, scan.connectionState);
        // No colour is kept, and the info header shows the attention title instead.
        assertEquals(null, scannedLab(scan));
        assertEquals(activity.getString(R.string.title_attention), ((TextView) scan.getView().findViewById(R.id.info_header)).getText().toString());
    }

    @Test
    public void scanMatchOpensItsDetailAndSchemes() throws Exception {
        // The selection is stored as JSON holding brand key, collection name and an enabled flag.
        // start() then runs again, so a new activity is built with that selection.
        com.dalsatra.nixpaint.util.AppPreferences.setSelectedCollections(activity,
                java.util.Collections.singleton("{\"brandKey\":\"MAPLE\",\"collectionName\":\"Classics\",\"enabled\":true}"));
        start();
        // Two seconds let the rebuilt activity load the selected collection before it scans.
        TestSupport.runFor(2);
        pressBottomButton();
        pressBottomButton();
        android.widget.ListView matches = scan.getView().findViewById(R.id.scan_match_list);
        int first = matches.getHeaderViewsCount();
        // The first row after the headers holds the best match, here MH-101 from Maple's Classics.
        com.dalsatra.nixpaint.util.PaintColor best = (com.dalsatra.nixpaint.util.PaintColor) matches.getAdapter().getItem(first);
        assertEquals("MH-101", best.paintNumber);
        matches.performItemClick(null, first, 0);
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        assertTrue(detail instanceof ColorDetailFragment);
        detail.getView().findViewById(R.id.button_scheme).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof PaletteBrowserFragment);
    }

    @Test
    public void matchBandTitleShowsOnlyBeforeABandChange() {
        com.dalsatra.nixpaint.util.PaintColor good = new com.dalsatra.nixpaint.util.PaintColor();
        com.dalsatra.nixpaint.util.PaintColor poor = new com.dalsatra.nixpaint.util.PaintColor();
        good.deltaE = 1.5;
        poor.deltaE = 3.0;
        // The two colours' deltaE values of 1.5 and 3.0 put them in different match bands, which
        // shows as the title on row 0. Row 1 is then bound to row 0's recycled cell, and as the
        // last row it has no band change after it, so a title left visible from row 0 must be
        // hidden again.
        com.dalsatra.nixpaint.adapters.LibraryBrowserAdapter adapter = new com.dalsatra.nixpaint.adapters.LibraryBrowserAdapter(
                activity, R.layout.library_browser_cell, java.util.Arrays.asList(good, poor), true);
        // A null convertView makes the adapter create a new cell.
        android.view.View cell = adapter.getView(0, null, null);
        assertEquals(android.view.View.VISIBLE, cell.findViewById(R.id.divider_title).getVisibility());
        // The last row, bound to that recycled cell, has no band change after it.
        assertEquals(android.view.View.GONE, adapter.getView(1, cell, null).findViewById(R.id.divider_title).getVisibility());
    }
}
