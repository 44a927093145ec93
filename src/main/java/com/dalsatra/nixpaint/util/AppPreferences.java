package com.dalsatra.nixpaint.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains preferences shared across classes.
 */
public class AppPreferences {

    /**
     * These keys are public so other classes can use the same default preferences; changing a
     * string value makes previously stored settings unreachable.
     */
    public static final String TEMPERATURE_COMPENSATION_ENABLED = "temperature_compensation_enabled";
    public static final String USE_TEST_LIBRARY = "use_test_library";
    public static final String USER_HAS_NIX = "user_has_nix";
    public static final String DEBUG_MODE_PROTECTED = "debug_mode_protected";
    public static final String HAPTIC = "haptic";
    public static final String FEEDBACK_PROMPT = "feedback_prompt";
    /**
     * Compared by value in isTargetRegion; getUserRegion returns 0 when no region is stored, which
     * never equals this.
     */
    private static final long TARGET_REGION = 14201;
    /**
     * Stored in its own preferences file, not in the default preferences like the other keys.
     */
    private static final String DEVICE_ADDRESS = "device_address";
    private static final String SCAN_COUNT = "scan_count";
    private static final String MENU_TUTORIAL = "menu_tutorial";
    private static final String SWATCH_TUTORIAL = "swatch_tutorial";
    private static final String SAVED_SWATCH_TUTORIAL = "saved_swatch_tutorial";
    private static final String PURCHASE_TUTORIAL = "purchase_tutorial";
    private static final String SHARE_TUTORIAL = "share_tutorial";
    private static final String PALETTE_TUTORIAL = "palette_tutorial";
    private static final String SAVED_COLOR_TUTORIAL = "saved_color_tutorial";
    private static final String SAVED_ROOM_TUTORIAL = "saved_room_tutorial";
    private static final String LAST_CUSTOMER = "last_customer";
    private static final String LAST_ROOM = "last_room";
    private static final String USER_REGION = "user_region";
    /**
     * Holds a string set despite the name; getStringSet throws ClassCastException if a different
     * type is ever stored under this key.
     */
    private static final String SELECTED_COLLECTIONS_JSON = "selected_collections_json";
    private static final String SURVEY_USAGE = "survey_usage";
    private static final String USER_COMPLETED_SURVEY = "user_completed_survey";
    private static final String SURVEY_AGE = "survey_age";
    private static final String SURVEY_GENDER = "survey_gender";

    /**
     * Checks whether the given region is the target region
     *
     * @param region    the region to check
     * @return  whether the region is the target region
     */
    public static boolean isTargetRegion(long region) {
        // Exact match only; no range or grouping of region IDs is considered.
        return TARGET_REGION == region;
    }

    /**
     * Get the Nix device address.
     *
     * @param context Activity context to use shared preferences
     * @return the Nix device address in string format
     */
    public static String getDeviceAddress(Context context) {
        // This file name must match the one in setDeviceAddress, or the address is written and
        // read in different files.
        String nixDeviceAddressKey = "com.dalsatra.nixpaint.devices";
        // Returns an empty string when no device address has been saved.
        return context.getSharedPreferences(nixDeviceAddressKey, Context.MODE_PRIVATE)
                .getString(DEVICE_ADDRESS, "");
    }

    /**
     * Sets the Nix device address in shared preferences
     *
     * @param context       Activity context to use shared preferences
     * @param deviceAddress Nix device address to set
     */
    public static void setDeviceAddress(Context context, String deviceAddress) {
        String nixDeviceAddressKey = "com.dalsatra.nixpaint.devices";
        SharedPreferences sharedPreferences = context.getSharedPreferences(nixDeviceAddressKey, Context.MODE_PRIVATE);
        // apply updates the in-memory value at once and writes to disk in the background, so an
        // immediate read sees the new address.
        sharedPreferences.edit().putString(DEVICE_ADDRESS, deviceAddress).apply();
    }

    /**
     * Gets the scan count.
     *
     * @param context Activity context to use shared preferences
     * @return the scan count
     */
    public static int getScanCount(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 until a count has been stored.
        return sharedPreferences.getInt(SCAN_COUNT, 0);
    }

    /**
     * Sets the scan count in shared preferences
     *
     * @param context Activity context to use shared preferences
     * @param count   scan count to set
     */
    public static void setScanCount(Context context, int count) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the count as given; callers increment by reading first, so two concurrent
        // read-then-write updates can both store the same count.
        sharedPreferences.edit().putInt(SCAN_COUNT, count).apply();
    }

    /**
     * Checks if Debug mode is protected
     *
     * @param context Activity context to use shared preferences
     * @return True on debug mode protected else false
     */
    public static boolean isDebugModeProtected(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, which also keeps the test library off in isTestLibraryEnabled.
        return sharedPreferences.getBoolean(DEBUG_MODE_PROTECTED, false);
    }

    /**
     * Checks if haptic is enabled
     *
     * @param context Activity context to use shared preferences
     * @return True on haptic enabled else False
     */
    public static boolean isHapticEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Haptic feedback is on until the user turns it off.
        return sharedPreferences.getBoolean(HAPTIC, true);
    }

    /**
     * Sets debug mode protection
     *
     * @param context Activity context to use shared preferences
     * @param enabled True on debug mode protected else false
     */
    public static void setDebugModeProtected(Context context, boolean enabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Turning protection off also hides the test library without clearing USE_TEST_LIBRARY, so
        // turning it back on restores the earlier choice.
        sharedPreferences.edit().putBoolean(DEBUG_MODE_PROTECTED, enabled).apply();
    }

    /**
     * Sets haptic
     *
     * @param context Activity context to use shared preferences
     * @param enabled True on haptic enabled else False
     */
    public static void setHapticEnabled(Context context, boolean enabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(HAPTIC, enabled).apply();    }

    /**
     * Checks whether temperature compensation is enabled
     *
     * @param context Activity context to use shared preferences
     * @return Whether temperature compensation is enabled, true by default
     */
    public static boolean isTemperatureCompensationEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, unlike most boolean flags here.
        return sharedPreferences.getBoolean(TEMPERATURE_COMPENSATION_ENABLED, true);
    }

    /**
     * Enables temperature compensation
     *
     * @param context        Activity context to use shared preferences
     * @param isCompensating Whether temperature compensation is enabled
     */
    public static void setTemperatureCompensationEnabled(Context context, boolean isCompensating) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(TEMPERATURE_COMPENSATION_ENABLED, isCompensating).apply();
    }

    /**
     * Checks whether the test library should be used for matching
     *
     * @param context Activity context to use shared preferences
     * @return Whether to use the test library for matching, false by default
     */
    public static boolean isTestLibraryEnabled(Context context) {
        // Both flags must be true; either one alone returns false.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Require debug mode to be enabled to use the test library
        return sharedPreferences.getBoolean(DEBUG_MODE_PROTECTED, false)
                && sharedPreferences.getBoolean(USE_TEST_LIBRARY, false);
    }

    /**
     * Enables test library for matching
     *
     * @param context        Activity context to user shared preferences
     * @param useTestLibrary Whether to enable the test library for matching
     */
    public static void setUseTestLibrary(Context context, boolean useTestLibrary) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes only USE_TEST_LIBRARY; it has no effect while DEBUG_MODE_PROTECTED is false.
        sharedPreferences.edit()
                .putBoolean(USE_TEST_LIBRARY, useTestLibrary)
                .apply();
    }

    /**
     * Checks whether the feedback prompt should be triggered
     *
     * @param context Activity context to use shared preferences
     * @return Whether feedback prompt is enabled or not
     */
    public static boolean isFeedbackPromptEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setFeedbackPrompt stores true.
        return sharedPreferences.getBoolean(FEEDBACK_PROMPT, false);
    }

    /**
     * Enables feedback prompt
     *
     * @param context Activity context to user shared preferences
     * @param isFeedbackPromptEnabled Whether feedback prompt is enabled
     */
    public static void setFeedbackPrompt(Context context, boolean isFeedbackPromptEnabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(FEEDBACK_PROMPT, isFeedbackPromptEnabled).apply();
    }

    /**
     * Checks whether the app's tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @return True if the tutorial hasn't been dismissed yet, false otherwise
     */
    public static boolean shouldShowMenuTutorial(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the tutorial shows on a fresh install until it is set to false.
        return sharedPreferences.getBoolean(MENU_TUTORIAL, true);
    }

    /**
     * Sets whether the app's tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @param show    Whether the tutorial should be shown
     */
    public static void setMenuTutorial(Context context, boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing true here shows the menu tutorial again.
        sharedPreferences.edit().putBoolean(MENU_TUTORIAL, show).apply();
    }

    /**
     * Sets whether the app's swatch tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @param show    Whether the tutorial should be shown
     */
    public static void setSwatchTutorial(Context context, boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SWATCH_TUTORIAL, show).apply();
    }

    /**
     * Checks whether the app's saved swatch tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @return True if the tutorial hasn't been dismissed yet, false otherwise
     */
    public static boolean shouldShowSavedSwatchTutorial(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true shows this tutorial until a false value is written.
        return sharedPreferences.getBoolean(SAVED_SWATCH_TUTORIAL, true);
    }

    /**
     * Sets whether the app's purchase tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @param show    Whether the tutorial should be shown
     */
    public static void setPurchaseTutorial(Context context, boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(PURCHASE_TUTORIAL, show).apply();
    }

    /**
     * Checks whether the app's share tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @return True if the tutorial hasn't been dismissed yet, false otherwise
     */
    public static boolean shouldShowShareTutorial(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(SHARE_TUTORIAL, true);
    }

    /**
     * Sets whether the app's share tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @param show    Whether the tutorial should be shown
     */
    public static void setShareTutorial(Context context, boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SHARE_TUTORIAL, show).apply();
    }

    /**
     * Checks whether the app's palette tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @return True if the tutorial hasn't been dismissed yet, false otherwise
     */
    public static boolean shouldShowPaletteTutorial(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true until setPaletteTutorial(false) is called.
        return sharedPreferences.getBoolean(PALETTE_TUTORIAL, true);
    }

    /**
     * Sets whether the app's palette tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @param show    Whether the tutorial should be shown
     */
    public static void setPaletteTutorial(Context context, boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(PALETTE_TUTORIAL, show).apply();
    }

    /**
     * Checks whether the app's saved color tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @return True if the tutorial hasn't been dismissed yet, false otherwise
     */
    public static boolean shouldShowSavedColorTutorial(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(SAVED_COLOR_TUTORIAL, true);
    }

    /**
     * Sets whether the app's saved color tutorial should be shown
     *
     * @param context Activity context to use shared preferences
     * @param show    Whether the tutorial should be shown
     */
    public static void setSavedColorTutorial(Context context, boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SAVED_COLOR_TUTORIAL, show).apply();
    }

    /**
     * Enables all tutorials
     *
     * @param context Activity context to use shared preferences
     */
    public static void enableAllTutorials(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A single editor writes every flag in one apply, so a reader never sees only some of them
        // reset. Any new tutorial key must be added here to be reset too.
        sharedPreferences.edit().putBoolean(MENU_TUTORIAL, true)
                .putBoolean(SWATCH_TUTORIAL, true)
                .putBoolean(SAVED_SWATCH_TUTORIAL, true)
                .putBoolean(PURCHASE_TUTORIAL, true)
                .putBoolean(SHARE_TUTORIAL, true)
                .putBoolean(PALETTE_TUTORIAL, true)
                .putBoolean(SAVED_COLOR_TUTORIAL, true)
                .putBoolean(SAVED_ROOM_TUTORIAL, true)
                .apply();
    }

    /**
     * Checks whether the app's saved room tutorial should be shown
     *
     * @param context   Activity context to use shared preferences
     * @return True if the tutorial hasn't been dismissed yet, false otherwise
     */
    public static boolean shouldShowSavedRoomTutorial(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true; enableAllTutorials resets this key as well.
        return sharedPreferences.getBoolean(SAVED_ROOM_TUTORIAL, true);
    }

    /**
     * Sets the last customer and room selected by the user
     *
     * @param context      Activity context to use shared preferences
     * @param lastCustomer The last customer name selected by the user
     * @param lastRoom     The last room selected by the user
     */
    public static void setLastCustomerAndRoom(Context context, String lastCustomer, String lastRoom) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values go through one editor, so customer and room are stored together; a null
        // value removes its key and the getters then return an empty string.
        sharedPreferences.edit().putString(LAST_CUSTOMER, lastCustomer)
                .putString(LAST_ROOM, lastRoom).apply();
    }

    /**
     * Gets the name of the last customer selected by the user
     *
     * @param context   Activity context to use shared preferences
     * @return The name of the customer
     */
    public static String getLastCustomer(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no customer has been stored.
        return sharedPreferences.getString(LAST_CUSTOMER, "");
    }

    public static String getLastRoom(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no room has been stored.
        return sharedPreferences.getString(LAST_ROOM, "");
    }

    /**
     * Sets the user's region.
     *
     * @param context   Activity context to use shared preferences
     * @param region    User region ID
     */
    public static void setUserRegion(Context context, long region) {

        // Need to clear any previously selected collections
        setSelectedCollections(context, new HashSet<>());

        // Collections are cleared before the region is saved, and even when the same region is set
        // again, so no IDs chosen earlier survive a region change.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(USER_REGION, region).apply();
    }

    /**
     * Gets the User's selected region.
     *
     * @param context Activity context to use shared preferences
     * @return The user's selected region, 0 by default
     */
    public static long getUserRegion(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no region has ever been stored.
        return sharedPreferences.getLong(USER_REGION, 0);
    }

    /**
     * Select collection preferences.
     *
     * @param context   Activity context to use shared preferences
     * @param collections Set of collection IDs that are selected for presentation
     */
    public static void setSelectedCollections(Context context, Set<String> collections) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The set is stored as given; callers should not change it after passing it in.
        sharedPreferences.edit().putStringSet(SELECTED_COLLECTIONS_JSON, collections).apply();
    }

    /**
     * Gets the selected collections for the user.
     *
     * @param context   Activity context to use shared preferences
     * @return The set of selected collections, empty by default
     */
    public static Set<String> getSelectedCollections(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The returned set must not be modified by the caller; copy it first. The default is a
        // fresh empty HashSet on every call.
        return sharedPreferences.getStringSet(SELECTED_COLLECTIONS_JSON, new HashSet<>());
    }

    /**
     * Sets whether the user has Nix
     *
     * @param context Activity context to use shared preferences
     * @param hasNix  Whether user has Nix
     */
    public static void setUserHasNix(Context context, int hasNix) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as an int, not a boolean; getInt would throw ClassCastException if a boolean were
        // ever written under this key.
        sharedPreferences.edit().putInt(USER_HAS_NIX, hasNix).apply();
    }

    /**
     * Gets whether the user has Nix
     *
     * @param context Activity context to use shared preferences
     * @return Whether user has nix, 0 by default
     */
    public static int getUserHasNix(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when nothing has been stored.
        return sharedPreferences.getInt(USER_HAS_NIX, 0);
    }

    /**
     * Sets the survey answers for the user
     *
     * @param context       Activity context to use shared preferences
     * @param usage         Usage of the user
     * @param surveyAge     Age of the user
     * @param surveyGender  Gender of the user
     */
    public static void setSurveyAnswers(Context context, String usage, String surveyAge, String surveyGender) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // All three answers are written in one apply; a null answer removes that key.
        // USER_COMPLETED_SURVEY is not set here.
        sharedPreferences.edit()
                .putString(SURVEY_USAGE, usage)
                .putString(SURVEY_AGE, surveyAge)
                .putString(SURVEY_GENDER, surveyGender)
                .apply();
    }

    /**
     * Gets the usage answer for the user
     *
     * @param context   Activity context to use shared preferences
     * @return Usage selection made by the user
     */
    public static String getSurveyUsage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string when no answer is stored; the same holds for age and gender.
        return sharedPreferences.getString(SURVEY_USAGE, "");
    }

    /**
     * Gets the age answer for the user
     *
     * @param context   Activity context to use shared preferences
     * @return User's age
     */
    public static String getSurveyAge(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(SURVEY_AGE, "");
    }

    /**
     * Gets the gender answer for the user
     *
     * @param context   Activity context to use shared preferences
     * @return User's gender
     */
    public static String getSurveyGender(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(SURVEY_GENDER, "");
    }

    /**
     * Checks whether the user has completed the survey
     *
     * @param context       Activity context to use shared preferences
     * @return True if the survey was completed, false by default
     */
    public static boolean isUserCompletedSurvey(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // False until a true value is stored under USER_COMPLETED_SURVEY.
        return sharedPreferences.getBoolean(USER_COMPLETED_SURVEY, false);
    }
}
