/*
 * Exercises MainActivity's navigation drawer under Robolectric. Each test builds a fresh activity
 * and invokes menu items through onNavigationItemSelected. It then idles the main looper and
 * checks the fragment in contentContainer, stored preferences, started intents, dialogs or
 * snackbar text. The select, current and snackbar helpers depend on the activity and navigation
 * fields set by start.
 */
package com.dalsatra.nixpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalsatra.nixpaint.adapters.BrandAdapter;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.ui.DisclaimersFragment;
import com.dalsatra.nixpaint.ui.OptionsBottomSheet;
import com.dalsatra.nixpaint.ui.PaintBrandBrowserFragment;
import com.dalsatra.nixpaint.ui.RegulatoryFragment;
import com.dalsatra.nixpaint.ui.ScanFragment;
import com.dalsatra.nixpaint.ui.SwatchesBrowserFragment;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;
    private NavigationView navigation;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built, so whatever it resets is already in place when
        // MainActivity is created.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        navigation = activity.findViewById(R.id.nav_view);
    }

    private void select(int itemId) {
        // Calling the listener directly skips taps and the drawer animation, and idling afterwards
        // lets the fragment transaction commit before the assertions.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private String snackbar() {
        // Reads the message view of the snackbar on screen; if none is shown, text is null and
        // getText throws.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void drawerSwitchesRootsAndChecksThem() {
        select(R.id.nav_swatches);
        assertTrue(current() instanceof SwatchesBrowserFragment);
        assertTrue(navigation.getMenu().findItem(R.id.nav_swatches).isChecked());
        select(R.id.nav_scan_color);
        assertTrue(current() instanceof ScanFragment);
        assertTrue(navigation.getMenu().findItem(R.id.nav_scan_color).isChecked());
    }

    @Test
    public void backClosesDrawerThenPopsThenReturnsToFirstRoot() {
        select(R.id.nav_swatches);
        select(R.id.nav_disclaimers);
        assertTrue(current() instanceof DisclaimersFragment);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // Sixty 16 ms steps advance about 960 ms of looper time. computeScroll runs each frame so
        // the drawer's close animation reaches its end.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first back press only closed the drawer and left the content fragment unchanged.
        assertTrue(current() instanceof DisclaimersFragment);
        activity.onBackPressed();
        assertTrue(current() instanceof SwatchesBrowserFragment);
        activity.onBackPressed();
        // Back from the second root goes to ScanFragment, the screen MainActivity starts on,
        // rather than to the previous root.
        assertTrue(current() instanceof ScanFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void libraryAsksForRegionFirstThenListsItsBrands() {
        InteriorDatabaseHelper helper = InteriorDatabaseHelper.getInstance(activity);
        // Waits until eight ALPINE records are present, so the brand list built later reads a
        // filled database.
        TestSupport.waitFor(() -> helper.getRecordsByCode("ALPINE").size() == 8);
        select(R.id.nav_paint_library);
        OptionsBottomSheet sheet = null;
        // The sheet is found by type among all fragments; if there are several, the last one
        // listed is kept.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OptionsBottomSheet) sheet = (OptionsBottomSheet) fragment;
        }
        assertNotNull(sheet);
        ListView options = sheet.getView().findViewById(R.id.options_list_view);
        // Position 1 is chosen, and the assertion below ties it to region 2.
        options.performItemClick(null, 1, options.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper();
        assertEquals(2L, AppPreferences.getUserRegion(activity));
        TestSupport.waitFor(() -> current() instanceof PaintBrandBrowserFragment);
        ListView brands = current().getView().findViewById(R.id.brand_list);
        TestSupport.waitFor(() -> brands.getAdapter() != null && brands.getAdapter().getCount() > 0);
        // The list wraps BrandAdapter in a HeaderViewListAdapter, so the wrapped adapter is
        // unpacked to count brands without headers.
        BrandAdapter adapter = (BrandAdapter) ((android.widget.HeaderViewListAdapter) brands.getAdapter()).getWrappedAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Alpine Colours", adapter.getItem(0).brandName);
    }

    @Test
    public void hapticToggleFlipsSettingIconAndMessage() {
        boolean before = AppPreferences.isHapticEnabled(activity);
        select(R.id.nav_haptic);
        assertEquals(!before, AppPreferences.isHapticEnabled(activity));
        // The expectation depends on the old value. Starting from false, the setting becomes true,
        // and the message must be haptic_enabled with icon ic_toggle_on.
        assertEquals(activity.getString(before ? R.string.haptic_disabled : R.string.haptic_enabled), snackbar());
        assertEquals(before ? R.drawable.ic_toggle_off : R.drawable.ic_toggle_on,
                shadowOf(navigation.getMenu().findItem(R.id.nav_haptic).getIcon()).getCreatedFromResId());
    }

    @Test
    public void tutorialsResetAndLinksOpenTheBrowser() {
        // Set to false first, so that selecting the item visibly turns it back on.
        AppPreferences.setMenuTutorial(activity, false);
        select(R.id.nav_tutorials);
        assertTrue(AppPreferences.shouldShowMenuTutorial(activity));
        select(R.id.nav_privacy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.url_privacy), intent.getDataString());

        // From here on, Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves. The help link therefore fails and the app shows its browser error, so the
        // privacy check must come before this line.
        shadowOf(activity.getApplication()).checkActivities(true);
        select(R.id.nav_help);
        assertEquals(activity.getString(R.string.web_browser_error), snackbar());
    }

    @Test
    public void regulatoryAndDisclaimersScreensOpen() {
        select(R.id.nav_regulatory_information);
        assertTrue(current() instanceof RegulatoryFragment);
        select(R.id.nav_disclaimers);
        assertTrue(current() instanceof DisclaimersFragment);
    }

    @Test
    public void eleventhVersionTapAsksForPasscodeAndWrongCodeKeepsDebugOff() {
        for (int i = 0; i < 10; i++) select(R.id.nav_app_version);
        assertEquals(null, ShadowDialog.getLatestDialog());
        select(R.id.nav_app_version);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) TestSupport.find(dialog.getWindow().getDecorView(), EditText.class)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppPreferences.isDebugModeProtected(activity));
        assertEquals("Incorrect passcode", snackbar());
        assertFalse(navigation.getMenu().findItem(R.id.nav_test_databases).isVisible());
    }

    @Test
    public void analyticsIdDialogShowsThisInstallsId() {
        select(R.id.nav_firebase_id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        String id = message.getText().toString();
        assertFalse(id.isEmpty());
        // Opening the dialog a second time must show the same id, so the id stays fixed across
        // requests within one install.
        select(R.id.nav_firebase_id);
        assertEquals(id, ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void companionAppMissingOpensItsStorePage() {
        select(R.id.nav_digital_values);
        // With no companion package installed, the item starts a view intent for its store page,
        // and its data string is compared exactly.
        assertEquals("market://details?id=com.dalsatra.nixdigital", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
