/*
 * Hosts the app's single activity: a navigation drawer over three tab stacks (scan, saved
 * swatches, paint library) run by a FragNavController, plus the listener callbacks through which
 * child fragments ask it to push detail, palette, collection and cross-reference screens. Sample
 * lists fetched from the color database are cached in fields (browsingSamples,
 * crossReferenceSamples, savedSamples), so later palette requests can reuse the list the user came
 * from. The ScanFragment for the current device is found by using the address it reported in
 * onScreenCreated as its fragment tag, and drawer actions read battery, identity and settings from
 * it. Database downloads report through downloadListener into a progress dialog that
 * startDatabaseDownload must create first. A needsRefresh flag, set after imports or region
 * changes, makes onRegionSet rebuild its cached brand browser.
 */
package com.dalsatra.nixpaint;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.ncapdevi.fragnav.FragNavController;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.ui.ColorDetailFragment;
import com.dalsatra.nixpaint.ui.CrossReferenceBrandFragment;
import com.dalsatra.nixpaint.ui.DisclaimersFragment;
import com.dalsatra.nixpaint.ui.ExpandableBrandBrowserFragment;
import com.dalsatra.nixpaint.ui.LibraryBrowserFragment;
import com.dalsatra.nixpaint.ui.OptionsBottomSheet;
import com.dalsatra.nixpaint.ui.PaintBrandBrowserFragment;
import com.dalsatra.nixpaint.ui.PaintCollectionBrowserFragment;
import com.dalsatra.nixpaint.ui.PaletteBrowserFragment;
import com.dalsatra.nixpaint.ui.PalettePageFragment;
import com.dalsatra.nixpaint.ui.RegulatoryFragment;
import com.dalsatra.nixpaint.ui.ScanFragment;
import com.dalsatra.nixpaint.ui.SwatchesBrowserFragment;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.BrandCollection;
import com.dalsatra.nixpaint.util.PaintAnalytics;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper;
import com.dalsatra.nixpaint.util.catalog.Brand;

import org.apache.commons.lang3.math.NumberUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements each child fragment's listener interface, so fragments route their navigation
 * requests back here and this class decides which screen to push on which stack.
 */
public class MainActivity extends AppCompatActivity
        implements ColorDetailFragment.ColorDetailListener,
        CrossReferenceBrandFragment.CrossReferenceBrandFragmentListener,
        LibraryBrowserFragment.LibraryBrowserListener,
        NavigationView.OnNavigationItemSelectedListener,
        PaintBrandBrowserFragment.PaintBrandListener,
        PaintCollectionBrowserFragment.PaintCollectionBrowserListener,
        PalettePageFragment.PalettePageListener,
        ScanFragment.ScanFragmentListener,
        SwatchesBrowserFragment.SwatchBrowserListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Drawer whose menu items are checked, shown, hidden, retitled and given icons by most methods
     * below.
     */
    NavigationView navigationView;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Brand browser pushed by onRegionSet and reused across calls; it is rebuilt only when it is
     * null or needsRefresh is set.
     */
    ExpandableBrandBrowserFragment scanFragment;
    /**
     * Last match list from the scan flow, filled by onMatchesLoaded or by the brand browser's
     * change listener. It is the default palette source in onSchemeRequested, which loads it from
     * the database when it is still null.
     */
    ArrayList<PaintColor> savedSamples;
    /**
     * Tag of the ScanFragment for the chosen device, set in onScreenCreated; every device action
     * looks the fragment up by this tag and skips its work when none is found.
     */
    private String selectedDeviceAddress;
    /**
     * True once the toolbar navigation click has been routed to onBackPressed, so repeated
     * up-enabled transitions do not install the listener again.
     */
    private boolean backHandlerEnabled = false;
    /**
     * Set after an import finishes or a region is chosen; onRegionSet clears it and builds a fresh
     * brand browser so the new data is used.
     */
    Boolean needsRefresh = false;
    /**
     * Created by startDatabaseDownload and then updated by downloadListener; it is null until the
     * first download starts.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    private FragNavController fragmentNavigator;
    /**
     * Samples behind the library list screen; onSchemeRequested uses them for palettes requested
     * from the browsing flow.
     */
    ArrayList<PaintColor> browsingSamples;
    /**
     * Samples behind the cross-reference screen, used the same way for palettes requested in
     * cross-reference mode.
     */
    ArrayList<PaintColor> crossReferenceSamples;
    /**
     * Scanned color waiting for a brand choice; stored in onChangeBrandRequested and paired with
     * the chosen brand's samples when the cross-reference screen is built.
     */
    private PaintColor crossReferenceSample;
    /**
     * Last palette screen built by onSchemeRequested; each request replaces it with a new
     * instance.
     */
    PaletteBrowserFragment detailFragment;
    /**
     * Consecutive taps on the app-version drawer item; any other drawer action resets it.
     */
    private int versionTapCount = 0;
    /**
     * The adapter builds the three top-level screens for indexes 0 to 2, and
     * getNumberOfRootFragments() must stay at 3 to match. The same index order is used by the
     * drawer check-marks in fragmentListener.onTabTransaction and by the drawer items in
     * onNavigationItemSelected.
     */
    FragNavController.RootFragmentListener fragmentAdapter = new FragNavController.RootFragmentListener() {
        @Override
        public Fragment getRootFragment(final int index) {
            Fragment fragment;
            switch (index) {
                case 0:
                    fragment = ScanFragment.newInstance(0);
                    break;
                case 1:
                    fragment = SwatchesBrowserFragment.newInstance(0);
                    break;
                case 2:
                    fragment = PaintBrandBrowserFragment.newInstance(0);
                    break;
                default:
                    // Any index outside 0 to 2 is rejected, since only three roots are declared.
                    throw new IllegalStateException("Need to send an index that we know");
            }
            return fragment;
        }

        @Override
        public int getNumberOfRootFragments() {
            return 3;
        }
    };
    /**
     * Keeps the toolbar in step with navigation: an up arrow on pushed screens and the drawer icon
     * on tab roots.
     */
    FragNavController.TransactionListener fragmentListener = new FragNavController.TransactionListener() {
        @Override
        public void onFragmentTransaction(final Fragment fragment, final FragNavController.TransactionType transactionType) {
            if (fragmentNavigator != null) {
                setNavigationUpEnabled(!fragmentNavigator.isRootFragment());
            }
        }

        @Override
        public void onTabTransaction(final Fragment fragment, final int index) {
            // Marks the drawer entry for the newly shown tab, so the highlight also follows tab
            // switches not started from the drawer, such as the one in onBackPressed.
            final Menu menu = navigationView.getMenu();
            switch (index) {
                case 0:
                    menu.findItem(R.id.nav_scan_color).setChecked(true);
                    break;
                case 1:
                    menu.findItem(R.id.nav_swatches).setChecked(true);
                    break;
                case 2:
                    menu.findItem(R.id.nav_paint_library).setChecked(true);
                    break;
            }

            // If the tab just shown still has a disclaimer or regulatory screen on top, that
            // screen is popped so the tab opens on its own content.
            if (fragment instanceof DisclaimersFragment || fragment instanceof RegulatoryFragment) {
                fragmentNavigator.popFragment();
            }
            if (fragmentNavigator != null) {
                setNavigationUpEnabled(!fragmentNavigator.isRootFragment());
            }
        }
    };
    /**
     * Drives the shared progressDialog through download, import and per-file progress, then
     * reports the outcome; it relies on startDatabaseDownload having already created the dialog.
     */
    private final InteriorDatabaseHelper.ImportListener downloadListener = new InteriorDatabaseHelper.ImportListener() {
        @Override
        public void onImportStarted() {
            progressDialog.setMessage(getString(R.string.status_database_updating));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);
            progressDialog.show();
        }

        @Override
        public void onFileProgress(final int progress, final int count) {
            // Posted to the main looper so the dialog updates run on the UI thread, whatever
            // thread reports the progress.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The bar stays indeterminate until the first file is counted; for example,
                // progress 3 with count 12 shows "3/12" and 25%.
                progressDialog.setIndeterminate(progress == 0);
                progressDialog.setMax(count);
                progressDialog.setProgress(progress);
                progressDialog.setProgressNumberFormat("%d/%d");
                progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                progressDialog.show();
            });
        }

        @Override
        public void onDownloadStarted() {
            progressDialog.setMessage(getString(R.string.status_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);
            progressDialog.show();
        }

        @Override
        public void onImportFinished(final boolean success) {
            // Set on failure as well, so the next onRegionSet rebuilds its brand browser either
            // way.
            needsRefresh = true;
            progressDialog.dismiss();

            if (success) {
                Snackbar.make(getContentView(), getString(R.string.status_successful_update), Snackbar.LENGTH_LONG).show();
            } else {
                showDownloadErrorDialog();
            }
        }
    };

    /**
     * Prompts for a numeric code that AppPreferences.isTargetRegion accepts or rejects. The result
     * switches debug mode on or off and shows or hides the test-database, temperature-compensation
     * and Firebase-ID drawer items to match.
     */
    private void showDebugPasscodeDialog() {
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_rename, (ViewGroup) getContentView(), false);
        final TextView dialogHeader = dialogLayout.findViewById(R.id.name_heading);
        final EditText dialogInput = dialogLayout.findViewById(R.id.name_field);
        dialogHeader.setText(R.string.title_debug_mode_password);
        dialogInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Text that does not parse as a long becomes -1 before the check, so an empty or
            // malformed entry takes the rejected branch only if isTargetRegion rejects -1.
            if (AppPreferences.isTargetRegion(NumberUtils.toLong(dialogInput.getText().toString(), -1L))) {
                AppPreferences.setDebugModeProtected(this, true);
                setTestDatabasesVisible(AppPreferences.isDebugModeProtected(this));
                setTempCompensationVisible(AppPreferences.isDebugModeProtected(this));
                setFirebaseIdMenuVisible(AppPreferences.isDebugModeProtected(this));
                Snackbar.make(getContentView(), "Debug mode enabled", Snackbar.LENGTH_LONG).show();
            } else {
                AppPreferences.setDebugModeProtected(this, false);
                setTestDatabasesVisible(AppPreferences.isDebugModeProtected(this));
                setTempCompensationVisible(AppPreferences.isDebugModeProtected(this));
                setFirebaseIdMenuVisible(AppPreferences.isDebugModeProtected(this));
                Snackbar.make(getContentView(), "Incorrect passcode", Snackbar.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.show();
    }

    private void showFirebaseIdDialog() {
        // Analytics is only assigned at the end of onCreate, so an empty message is shown if it is
        // still null.
        final String firebaseInstanceId = analytics != null ? analytics.getFirebaseInstanceId() : "";
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.title_firebase_id))
                .setMessage(firebaseInstanceId)
                .setNegativeButton(getString(R.string.ok), (dialog, which) -> {
                });
        builder.show();
    }

    /**
     * The listener runs after the user picks an option in the bottom sheet; callers use it to
     * continue to the screen that needed a region.
     */
    private void showRegionDialog(final OptionsBottomSheet.OptionSelectedListener listener) {
        final OptionsBottomSheet bottomSheet = OptionsBottomSheet.newInstance(getString(R.string.title_set_region), 0);
        bottomSheet.setOptionSelectedListener(listener);
        bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
    }

    private void showDownloadErrorDialog() {
        // Only one error dialog at a time: a new one is built only when none exists or the
        // previous one is no longer showing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setMessage(getString(R.string.status_download_error))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    })
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Disconnects the current ScanFragment's sensor unless it is already disconnected or has no
     * sensor; called before handing control to the companion app.
     */
    private void stopDeviceReading() {
        final ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(selectedDeviceAddress);
        if (fragment != null) {
            if (fragment.connectionState != ScanFragment.ConnectionState.disconnected && fragment.sensor != null) {
                fragment.sensor.disconnect();
            }
        }
    }

    /**
     * Deletes depth-first because a directory can only be removed once it is empty. Only the
     * top-level result is returned: failures on children are ignored, and a path that does not
     * exist returns false.
     */
    private boolean deleteRecursively(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            final File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (final File child : children) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Falls back to a lookup through the window's decor view when the activity-level lookup finds
     * nothing; the result anchors Snackbars and parents the passcode dialog layout.
     */
    private View getContentView() {
        View contentView;
        if (findViewById(android.R.id.content) != null) {
            contentView = findViewById(android.R.id.content);
        } else {
            contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        }
        return contentView;
    }

    /**
     * Builds the drawer's version title; if the package lookup fails, the version part is left
     * empty.
     */
    private String getAppVersionText() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return getString(R.string.title_app_version, ((pInfo != null) ? pInfo.versionName : ""));
    }

    /**
     * Shows a Snackbar instead of failing when no installed app can open the URL.
     */
    private void openUrl(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Snackbar.make(getContentView(), getResources().getString(R.string.web_browser_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Also refreshes the test-database toggle icon from the stored preference.
     */
    private void setFirebaseIdMenuVisible(final Boolean visible) {
        navigationView.getMenu().findItem(R.id.nav_firebase_id).setVisible(visible);
        setTestDatabasesIcon(AppPreferences.isTestLibraryEnabled(this));
    }

    private void setHapticIcon(final Boolean isEnabled) {
        final MenuItem item = navigationView.getMenu().findItem(R.id.nav_haptic);
        if (isEnabled) {
            item.setIcon(R.drawable.ic_toggle_on);
        } else {
            item.setIcon(R.drawable.ic_toggle_off);
        }
    }

    /**
     * Shows or hides the temperature-compensation item and syncs its on/off icon with the stored
     * setting.
     */
    private void setTempCompensationVisible(final Boolean visible) {
        navigationView.getMenu().findItem(R.id.nav_temp_compensation).setVisible(visible);
        setTempCompensationIcon(AppPreferences.isTemperatureCompensationEnabled(this));
    }

    private void setTempCompensationIcon(final Boolean isEnabled) {
        final MenuItem item = navigationView.getMenu().findItem(R.id.nav_temp_compensation);
        if (isEnabled) {
            item.setIcon(R.drawable.ic_toggle_on);
        } else {
            item.setIcon(R.drawable.ic_toggle_off);
        }
    }

    private void setTestDatabasesVisible(final Boolean visible) {
        navigationView.getMenu().findItem(R.id.nav_test_databases).setVisible(visible);
        setTestDatabasesIcon(AppPreferences.isTestLibraryEnabled(this));
    }

    /**
     * Only the icon reflects the stored flag; the item's title is never changed here.
     */
    private void setTestDatabasesIcon(final Boolean isEnabled) {
        final MenuItem item = navigationView.getMenu().findItem(R.id.nav_test_databases);
        if (isEnabled) {
            item.setIcon(R.drawable.ic_toggle_on);
        } else {
            item.setIcon(R.drawable.ic_toggle_off);
        }
    }

    /**
     * Switches the toolbar button between the drawer icon and an up arrow wired to onBackPressed,
     * so tapping it pops the tab stack. Does nothing when there is no support action bar.
     */
    private void setNavigationUpEnabled(final boolean enabled) {
        if (getSupportActionBar() == null) {
            return;
        }
        if (enabled) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (!backHandlerEnabled) {
                drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
                backHandlerEnabled = (true);
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // Removing the listener lets the toggle open the drawer again on tab roots.
            drawerToggle.setToolbarNavigationClickListener(null);
            backHandlerEnabled = (false);
        }
    }

    /**
     * Pushes a library list for the samples cached in browsingSamples onto the current tab;
     * callers must set that field first.
     */
    private void showBrowsingLibrary() {
        final LibraryBrowserFragment libraryFragment = new LibraryBrowserFragment();
        libraryFragment.setItems(browsingSamples);
        fragmentNavigator.pushFragment(libraryFragment);
    }

    @Override
    public void onScreenCreated(final String deviceAddress) {
        // Remembers the tag under which this device's ScanFragment is registered, which every
        // later tag lookup depends on.
        selectedDeviceAddress = deviceAddress;
    }

    @Override
    public void onRoomSelected(final String customer, final String roomName) {
        // Drills into one customer's room within the current tab by pushing a new swatches browser
        // scoped to that customer and room.
        final SwatchesBrowserFragment swatchFragment = SwatchesBrowserFragment.newInstance(2);
        swatchFragment.setCustomerAndRoom(customer, roomName);
        fragmentNavigator.pushFragment(swatchFragment);
    }

    @Override
    public void onMatchSelected(final PaintColor sample) {
        final ColorDetailFragment colorFragment = new ColorDetailFragment();
        colorFragment.scanMode = ShareHelper.ViewMode.scanning;
        colorFragment.setColorRecord(sample);
        colorFragment.setShowScanned(true);
        colorFragment.setShowChangeBrand(false);
        fragmentNavigator.pushFragment(colorFragment);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.nav_scan_color) {
            fragmentNavigator.switchTab(0);
        } else if (itemId == R.id.nav_swatches) {
            fragmentNavigator.switchTab(1);
        } else if (itemId == R.id.nav_paint_library) {
            // A stored region of 0 is treated as unset: the region sheet is shown, and the tab
            // switch happens only after a choice, with needsRefresh set.
            if (AppPreferences.getUserRegion(this) == 0L) {
                showRegionDialog(item -> {
                    needsRefresh = (true);
                    fragmentNavigator.switchTab(2);
                });
            } else {
                fragmentNavigator.switchTab(2);
            }
        } else if (itemId == R.id.nav_haptic) {
            if (AppPreferences.isHapticEnabled(this)) {
                AppPreferences.setHapticEnabled(this, false);
                Snackbar.make(getContentView(), getResources().getString(R.string.haptic_disabled), Snackbar.LENGTH_LONG).show();
                setHapticIcon(false);
            } else {
                AppPreferences.setHapticEnabled(this, true);
                Snackbar.make(getContentView(), getResources().getString(R.string.haptic_enabled), Snackbar.LENGTH_LONG).show();
                setHapticIcon(true);
            }
        } else if (itemId == R.id.nav_temp_compensation) {
            if (AppPreferences.isTemperatureCompensationEnabled(this)) {
                AppPreferences.setTemperatureCompensationEnabled(this, false);
                Snackbar.make(getContentView(), getResources().getString(R.string.temperature_compensation_disabled), Snackbar.LENGTH_LONG).show();
                setTempCompensationIcon(false);
            } else {
                AppPreferences.setTemperatureCompensationEnabled(this, true);
                Snackbar.make(getContentView(), getResources().getString(R.string.temperature_compensation_enabled), Snackbar.LENGTH_LONG).show();
                setTempCompensationIcon(true);
            }
            // A connected sensor is asked to reapply its settings so the new compensation choice
            // takes effect without reconnecting.
            final ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(selectedDeviceAddress);
            if (fragment != null) {
                fragment.applySettingsIfConnected();
            }
        } else if (itemId == R.id.nav_device_id) {
            final ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(selectedDeviceAddress);
            if (fragment != null) {
                // Identity details are only shown while the sensor is connected; in any other
                // state the item does nothing.
                if (fragment.connectionState == ScanFragment.ConnectionState.connected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                    View dialogLayout = View.inflate(MainActivity.this, R.layout.dialog_device_id, null);
                    builder.setView(dialogLayout);
                    final TextView name = dialogLayout.findViewById(R.id.device_name_label);
                    final TextView hardware = dialogLayout.findViewById(R.id.device_hardware_label);
                    final TextView firmware = dialogLayout.findViewById(R.id.device_firmware_label);
                    final TextView serial = dialogLayout.findViewById(R.id.device_serial_label);
                    name.setText(fragment.sensorName);
                    hardware.setText(fragment.sensorModel);
                    firmware.setText(fragment.sensorFirmware);
                    serial.setText(fragment.sensorSerial);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } else if (itemId == R.id.nav_disconnect) {
            final ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(selectedDeviceAddress);
            if (fragment != null) {
                fragment.sensor.disconnect();
            }
            // The stored device address is cleared even when no ScanFragment is found.
            AppPreferences.setDeviceAddress(this, "");
        } else if (itemId == R.id.nav_tutorials) {
            AppPreferences.enableAllTutorials(this);
            Snackbar.make(getContentView(), getResources().getString(R.string.action_tutorials), Snackbar.LENGTH_LONG).show();
        } else if (itemId == R.id.nav_help) {
            openUrl("https://vendor.example/faq/");
        } else if (itemId == R.id.nav_refresh_library) {
            final InteriorDatabaseHelper database = InteriorDatabaseHelper.getInstance(this);
            // While an import is already running, no second download starts. A blocking dialog
            // waits instead for the running import's data-changed callback, which resets to the
            // scan tab, sets needsRefresh, detaches itself and then calls checkForUpdates.
            if (database.importing) {
                // This local dialog shadows the progressDialog field, so downloadListener never
                // updates or dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AlertDialogStyle);
                progressDialog.setMessage(getString(R.string.status_database_updating));
                progressDialog.setCancelable(false);
                database.setLoadListener(new InteriorDatabaseHelper.LibraryListener() {
                    @Override
                    public void onDataChanged() {
                        fragmentNavigator.switchTab(0);
                        fragmentNavigator.clearStack();
                        needsRefresh = true;
                        progressDialog.dismiss();
                        database.setLoadListener(null);
                        database.checkForUpdates(null);
                    }

                    @Override
                    public void onRecordsLoaded(final ArrayList<PaintColor> records) {
                    }
                });
                progressDialog.show();
            } else {
                startDatabaseDownload();
            }
            // Runs at once in both branches, so the user lands on the scan tab root while the
            // update proceeds.
            fragmentNavigator.switchTab(0);
            fragmentNavigator.clearStack();
        } else if (itemId == R.id.nav_region) {
            // Changing region resets navigation to the scan tab root and flags needsRefresh for
            // the next onRegionSet.
            showRegionDialog(item -> {
                needsRefresh = true;
                fragmentNavigator.switchTab(0);
                fragmentNavigator.clearStack();
            });
        } else if (itemId == R.id.nav_test_databases) {
            if (AppPreferences.isTestLibraryEnabled(this)) {
                AppPreferences.setUseTestLibrary(this, false);
                Snackbar.make(getContentView(), getResources().getString(R.string.status_test_database_disabled), Snackbar.LENGTH_LONG).show();
                setTestDatabasesIcon(false);
            } else {
                AppPreferences.setUseTestLibrary(this, true);
                Snackbar.make(getContentView(), getResources().getString(R.string.status_test_database_enabled), Snackbar.LENGTH_LONG).show();
                setTestDatabasesIcon(true);
            }
        } else if (itemId == R.id.nav_about_us) {
            openUrl("https://vendor.example/about/");
        } else if (itemId == R.id.nav_regulatory_information) {
            fragmentNavigator.pushFragment(new RegulatoryFragment());
        } else if (itemId == R.id.nav_disclaimers) {
            fragmentNavigator.pushFragment(new DisclaimersFragment());
        } else if (itemId == R.id.nav_privacy) {
            openUrl(getString(R.string.url_privacy));
        } else if (itemId == R.id.nav_app_version) {
            // Repeated taps on the version entry open the debug passcode prompt
            if (AppPreferences.isDebugModeProtected(this)) {
                versionTapCount = 0;
                return true;
            }
            // The post-increment compares the old count: taps 1 to 10 see 0 to 9 and return early,
            // skipping the reset at the end, so the eleventh consecutive tap opens the passcode
            // dialog.
            if (versionTapCount++ <= 9) {
                return true;
            }
            showDebugPasscodeDialog();
            versionTapCount = 0;
        } else if (itemId == R.id.nav_digital_values) {
            final PackageManager packageManager = getPackageManager();
            try {
                // A null launch intent means the package is not installed, so it is sent to the
                // same catch block as a missing package.
                final Intent digital = packageManager.getLaunchIntentForPackage("com.dalsatra.nixdigital");
                if (digital == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                // The current sensor is disconnected before leaving this app.
                stopDeviceReading();
                startActivity(digital);
            } catch (final PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Brightpoint app not found");
                try {
                    // Tries the Play Store app first, then the store's web page when no app
                    // handles market links.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.dalsatra.nixdigital")));
                } catch (final android.content.ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.dalsatra.nixdigital")));
                }
            }
        } else if (itemId == R.id.nav_firebase_id) {
            showFirebaseIdDialog();
        }

        // Reached by every branch except the two early returns in the version branch.
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.START);
        versionTapCount = 0;
        return true;
    }

    @Override
    public void onChangeBrandRequested(final PaintColor sample) {
        crossReferenceSample = sample;
        final PaintBrandBrowserFragment brandFragment = new PaintBrandBrowserFragment();
        brandFragment.scanMode = ShareHelper.ViewMode.crossReference;

        long region = AppPreferences.getUserRegion(this);
        if (region == 0L) {
            showRegionDialog(item -> {
                    needsRefresh = (true);
                    fragmentNavigator.pushFragment(brandFragment);
                }
            );
        } else {
            fragmentNavigator.pushFragment(brandFragment);
        }
    }

    @Override
    public void onCustomerSelected(final String customer) {
        final SwatchesBrowserFragment swatchFragment = SwatchesBrowserFragment.newInstance(1);
        swatchFragment.setCustomerName(customer);
        fragmentNavigator.pushFragment(swatchFragment);
    }

    @Override
    public void onSamplesFetched(final ArrayList<BrandCollection> collections, final ShareHelper.ViewMode source) {
        final ArrayList<PaintColor> samples = InteriorDatabaseHelper.getInstance(getApplicationContext()).getRecordsForSelections(collections);
        Log.d(TAG, String.format(Locale.CANADA, "Fetched %d samples", samples.size()));
        String sourceType = "";
        if (source == ShareHelper.ViewMode.browsingLibrary) {
            sourceType = "browsing_library";
            browsingSamples = samples;
            showBrowsingLibrary();
        } else if (source == ShareHelper.ViewMode.crossReference) {
            sourceType = "library_cross_reference";
            crossReferenceSamples = samples;
            final CrossReferenceBrandFragment crossReferenceFragment = new CrossReferenceBrandFragment();
            crossReferenceFragment.setInputs(crossReferenceSample, crossReferenceSamples);
            fragmentNavigator.pushFragment(crossReferenceFragment);
        }
        PaintAnalytics.logPaintCollectionSelected(this, analytics, collections, sourceType);
    }

    @Override
    public void onBrandSelected(final Brand brand, final ShareHelper.ViewMode source) {
        final InteriorDatabaseHelper database = InteriorDatabaseHelper.getInstance(getApplicationContext());
        final ArrayList<String> collections = database.getCollectionNames(brand.brandKey);
        if (collections.size() == 1) {
            String sourceType = "";
            final ArrayList<PaintColor> samples = database.getRecordsByCode(brand.brandKey);
            Log.d(TAG, String.format(Locale.CANADA, "Fetched %d samples", samples.size()));
            if (source == ShareHelper.ViewMode.browsingLibrary) {
                sourceType = "browsing_library";
                browsingSamples = samples;
                showBrowsingLibrary();
            } else if (source == ShareHelper.ViewMode.crossReference) {
                sourceType = "library_cross_reference";
                crossReferenceSamples = samples;
                final CrossReferenceBrandFragment crossReferenceFragment = new CrossReferenceBrandFragment();
                crossReferenceFragment.setInputs(crossReferenceSample, crossReferenceSamples);
                fragmentNavigator.pushFragment(crossReferenceFragment);
            }
            PaintAnalytics.logSingleCollectionSelected(this, analytics, brand.brandKey, samples.get(0).collection, sourceType);
        } else {
            final ArrayList<BrandCollection> brandCollections = new ArrayList<>();
            for (final String collection : collections) {
                brandCollections.add(new BrandCollection(brand.brandKey, collection));
            }
            final PaintCollectionBrowserFragment collectionFragment = new PaintCollectionBrowserFragment();
            collectionFragment.setCollection(brandCollections);
            collectionFragment.source = source;
            fragmentNavigator.pushFragment(collectionFragment);
        }
    }

    @Override
    public void onEmptyList() {
        fragmentNavigator.clearStack();
    }

    @Override
    public void refreshScreen() {
        final ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(selectedDeviceAddress);
        if (fragment != null) {
            if (fragment.connectionState == ScanFragment.ConnectionState.connected) {
                final Menu menu = navigationView.getMenu();
                menu.findItem(R.id.device_info_section).setVisible(true);
                final String batteryText = getString(R.string.device_battery_level, fragment.progress);
                MenuItem batteryItem = menu.findItem(R.id.nav_battery);
                batteryItem.setTitle(batteryText);
                // Below 20 the empty icon is used; otherwise the full icon is passed with the
                // level to ShareHelper.applyFadeMask. For example, a level of 15 shows the empty
                // icon and a level of 60 shows a masked full one.
                if (fragment.progress < 20) {
                    batteryItem.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_battery_empty));
                } else {
                    final Bitmap fullBattery = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_battery_full);
                    batteryItem.setIcon(new BitmapDrawable(getResources(), ShareHelper.applyFadeMask(fragment.progress, fullBattery)));
                }
                // Temperature compensation is offered only when the sensor supports it and debug
                // mode is on.
                setTempCompensationVisible(fragment.sensor.supportsTemperatureCompensation() && AppPreferences.isDebugModeProtected(this));
            } else if (fragment.connectionState == ScanFragment.ConnectionState.disconnected) {
                navigationView.getMenu().findItem(R.id.device_info_section).setVisible(false);
            }
        }
    }

    @Override
    public void onRegionSet() {
        if (scanFragment == null || needsRefresh) {
            needsRefresh = (false);
            scanFragment = ExpandableBrandBrowserFragment.newInstance(0);
            // When the chosen brands change, the new colors go to the current ScanFragment as
            // matches and are cached for palettes, and the stack is cleared back to the tab root.
            scanFragment.setChangeListener(colors -> {
                final ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentByTag(selectedDeviceAddress);
                if (fragment != null) {
                    fragment.setMatches(colors);
                }
                savedSamples = colors;
                fragmentNavigator.clearStack();
            });
        }
        scanFragment.scanMode = ShareHelper.ViewMode.scanning;
        fragmentNavigator.pushFragment(scanFragment);
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        final boolean drawerOpen = drawer.isDrawerOpen(Gravity.START);

        if (drawerOpen) {
            drawer.closeDrawer(Gravity.START);
        } else if (!fragmentNavigator.isRootFragment()) {
            fragmentNavigator.popFragment();
        } else if (fragmentNavigator.getCurrentStackIndex() != 0) {
            fragmentNavigator.switchTab(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The returned helper is not kept here; later code fetches it again through getInstance.
        InteriorDatabaseHelper.getInstance(getApplicationContext());

        // The controller gets its listeners before initialize, which opens tab 0 and receives the
        // saved state so it can restore its stacks.
        fragmentNavigator = new FragNavController(getSupportFragmentManager(), R.id.contentContainer);
        fragmentNavigator.setTransactionListener(fragmentListener);
        fragmentNavigator.setRootFragmentListener(fragmentAdapter);
        fragmentNavigator.initialize(0, savedInstanceState);

        final Menu menu = navigationView.getMenu();
        // Tab 0 starts selected, so its drawer entry is checked here directly.
        menu.findItem(R.id.nav_scan_color).setChecked(true);
        menu.findItem(R.id.nav_app_version).setTitle(getAppVersionText());
        setHapticIcon(AppPreferences.isHapticEnabled(this));
        setTestDatabasesVisible(AppPreferences.isDebugModeProtected(this));
        setFirebaseIdMenuVisible(AppPreferences.isDebugModeProtected(this));

        // Delete swatch folders kept in the files directory
        deleteRecursively(new File(getFilesDir(), "Android/data/com.dalsatra.nixpaint/files/Swatches"));
        deleteRecursively(new File(getFilesDir(), "swatches"));

        // Analytics is only set here, after the navigation setup, which is why
        // showFirebaseIdDialog checks it for null.
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        final FirebaseInAppMessaging fiam = FirebaseInAppMessaging.getInstance();
        fiam.setMessagesSuppressed(false);
    }

    @Override
    protected void onDestroy() {
        // Skipped on rotation and other configuration changes so cached files survive the
        // recreate; the cache is wiped only when the activity is finally destroyed.
        if (!isChangingConfigurations()) {
            deleteRecursively(getCacheDir());
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Matches the request code used in onCreate; a denied request, or one with empty results,
        // shows an error Snackbar.
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Location permission granted");
            } else {
                Log.e(TAG, "Can't access location permission, scan will be impossible");
                Snackbar.make(getContentView(), getResources().getString(R.string.permission_error), Snackbar.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onMatchesLoaded(final ArrayList<PaintColor> matches) {
        savedSamples = matches;
    }

    @Override
    public void onCrossReferenceMatchSelected(final PaintColor scanSample, final PaintColor sample) {
        final ColorDetailFragment fragment = new ColorDetailFragment();
        fragment.scanMode = ShareHelper.ViewMode.crossReference;
        fragment.setColorRecord(sample);
        fragment.setShowScanned(false);
        fragment.setLegacyFlag(true);
        fragment.setShowChangeBrand(false);
        fragment.setScanRecord(scanSample);
        fragmentNavigator.pushFragment(fragment);
    }

    @Override
    public void onSwatchSelected(final PaintColor sample) {
        final ColorDetailFragment fragment = new ColorDetailFragment();
        sample.colorSource = "saved_color";
        fragment.setColorRecord(sample);
        fragment.setShowSave(false);
        fragmentNavigator.pushFragment(fragment);
    }

    @Override
    public void startDatabaseDownload() {
        final InteriorDatabaseHelper database = InteriorDatabaseHelper.getInstance(this);
        progressDialog = new ProgressDialog(this, R.style.AlertDialogStyle);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.status_downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.show();
        database.startColorDownload(downloadListener);
    }

    @Override
    public void onSchemeRequested(final PaintColor sample, final ShareHelper.ViewMode source) {
        detailFragment = new PaletteBrowserFragment();

        switch (source) {
            case browsingLibrary:
                detailFragment.setPalettes(browsingSamples, sample);
                break;
            case crossReference:
                detailFragment.setPalettes(crossReferenceSamples, sample);
                break;
            default:
                if (savedSamples == null) {
                    savedSamples = InteriorDatabaseHelper.getInstance(this).getRecordsByCode(sample.getSearchKey());
                }
                if (!savedSamples.isEmpty()) {
                    detailFragment.setPalettes(savedSamples, sample);
                }
                break;
        }

        fragmentNavigator.pushFragment(detailFragment);
    }

    @Override
    public void onSchemeColorSelected(final PaintColor sample) {
        final ColorDetailFragment fragment = new ColorDetailFragment();
        fragment.setColorRecord(sample);
        fragment.setShowScheme(false);
        fragmentNavigator.pushFragment(fragment);
    }

    @Override
    public void onPurchaseRequested(final String url) {
        openUrl(url);
    }

    @Override
    public void onLibraryItemSelected(final PaintColor sample) {
        final ColorDetailFragment fragment = new ColorDetailFragment();
        fragment.scanMode = ShareHelper.ViewMode.browsingLibrary;
        fragment.setColorRecord(sample);
        fragmentNavigator.pushFragment(fragment);
    }
}
