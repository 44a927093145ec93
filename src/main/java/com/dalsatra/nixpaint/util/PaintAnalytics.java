/*
 * Builds Firebase Analytics event bundles for paint, scan, device and survey actions, and logs
 * each one through the FirebaseAnalytics instance the caller passes in. Most events start with
 * addUserProperties, which copies the stored survey answers and Nix ownership state from
 * AppPreferences into the bundle. Paint events then add brand, collection, name, number and source
 * through buildPaintBundle. Several methods wrap their work in AsyncTask.execute, so the event is
 * logged later on a background thread and the passed objects are read then, not at the call. The
 * others log on the caller's thread, and no state is kept between calls.
 */
package com.dalsatra.nixpaint.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaint.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class PaintAnalytics {
  /**
   * Add welcome survey data and the user's Nix ownership state to bundle
   *
   * @param context activity context
   * @param desiredBundle gets manipulated to add data to the bundle
   */
  private static void addUserProperties(Context context, Bundle desiredBundle) {
    // Application and user preference data
    String userUsage, userAge, userGender, userHasNix;

    // Survey answers are read from AppPreferences on every call, so each event carries the values
    // stored at the moment its bundle is built.
    userUsage = AppPreferences.getSurveyUsage(context);
    desiredBundle.putString("usage_case", userUsage);

    userAge = AppPreferences.getSurveyAge(context);
    desiredBundle.putString("age_group", userAge);

    userGender = AppPreferences.getSurveyGender(context);
    desiredBundle.putString("gender", userGender);

    // Maps the stored ownership code to a string: 1 gives "false", 2 gives "true", and any other
    // code gives an empty string, so the parameter is always present.
    switch (AppPreferences.getUserHasNix(context)) {
      case 1:
        userHasNix = "false";
        break;
      case 2:
        userHasNix = "true";
        break;
      default:
        userHasNix = "";
    }
    desiredBundle.putString("user_has_nix_state", userHasNix);
  }

  /**
   * Creates a new bundle with the user properties and the five descriptive paint fields shared by
   * the single-paint events; callers can add more keys before logging.
   */
  private static Bundle buildPaintBundle(Context context, PaintColor paintColor) {
    Bundle singlePaintBundle = new Bundle();
    addUserProperties(context, singlePaintBundle);

    singlePaintBundle.putString("paint_brand", paintColor.brand);
    singlePaintBundle.putString("paint_collection", paintColor.collection);
    singlePaintBundle.putString("paint_name", paintColor.paintName);
    singlePaintBundle.putString("paint_number", paintColor.paintNumber);
    singlePaintBundle.putString("color_source", paintColor.colorSource);

    return singlePaintBundle;
  }

  /**
   * Logs the match chosen for a source paint, with both paints' identity fields side by side under
   * _source and _match suffixes.
   */
  public static void logCrossReferenceMatch(
      Context context, FirebaseAnalytics analytics, PaintColor sourcePaint, PaintColor matchPaint) {
    // Runs on AsyncTask's default background executor, so sourcePaint and matchPaint are read when
    // the task runs; changes made to them after this call returns can appear in the event.
    AsyncTask.execute(
        () -> {
          Bundle crossRefBundle = new Bundle();
          addUserProperties(context, crossRefBundle);

          // Source Paint Properties
          crossRefBundle.putString("paint_brand_source", sourcePaint.brand);
          crossRefBundle.putString("paint_collection_source", sourcePaint.collection);
          crossRefBundle.putString("paint_name_source", sourcePaint.paintName);
          crossRefBundle.putString("paint_number_source", sourcePaint.paintNumber);

          // Match Paint Properties
          crossRefBundle.putString("paint_brand_match", matchPaint.brand);
          crossRefBundle.putString("paint_collection_match", matchPaint.collection);
          crossRefBundle.putString("paint_name_match", matchPaint.paintName);
          crossRefBundle.putString("paint_number_match", matchPaint.paintNumber);

          // Delta-E and Source Data
          crossRefBundle.putDouble("delta_E", matchPaint.deltaE);
          // Both delta_E and color_source are taken from the match paint; the source paint
          // contributes only its four identity fields.
          crossRefBundle.putString("color_source", matchPaint.colorSource);

          analytics.logEvent("cross_reference_match_selected", crossRefBundle);
        });
  }

  public static void logCrossReferenceSelected(
      Context context, FirebaseAnalytics analytics, PaintColor srcPaint) {
    Bundle srcPaintBundle = buildPaintBundle(context, srcPaint);
    analytics.logEvent("cross_reference_selected", srcPaintBundle);
  }

  public static void logDeviceConnected(
      Context context, FirebaseAnalytics analytics, String nixName) {
    Bundle nixNameBundle = new Bundle();
    addUserProperties(context, nixNameBundle);
    nixNameBundle.putString("device_name", nixName);
    analytics.logEvent("device_connected", nixNameBundle);
  }

  /**
   * Logged without user properties and carries only the error code as an integer parameter.
   */
  public static void logGattError(FirebaseAnalytics analytics, int nixErrorCode) {
    Bundle nixErrorCodeBundle = new Bundle();
    nixErrorCodeBundle.putInt("nix_device_error_code", nixErrorCode);
    analytics.logEvent("gatt_error", nixErrorCodeBundle);
  }

  public static void logSingleCollectionSelected(
      Context context,
      FirebaseAnalytics analytics,
      String brandKey,
      String collectionName,
      String selectionMethod) {
    // Wraps one collection, marked enabled, in a list so it goes through the same keying path; its
    // key becomes paint_collection_0.
    ArrayList<BrandCollection> thisCollection =
        new ArrayList<>(Collections.singletonList(new BrandCollection(brandKey, collectionName, true)));
    logPaintCollectionSelected(context, analytics, thisCollection, selectionMethod);
  }

  public static void logPaintCollectionSelected(
      Context context,
      FirebaseAnalytics analytics,
      ArrayList<BrandCollection> collectionList,
      String selectionMethod) {
    // An empty list logs nothing. A non-empty list whose entries are all disabled still logs an
    // event that holds only the user properties and selection_mode.
    if (collectionList.isEmpty()) {
      return;
    }
    AsyncTask.execute(
        () -> {
          Bundle collectionBundle = new Bundle();
          addUserProperties(context, collectionBundle);
          collectionBundle.putString("selection_mode", selectionMethod);

          String keyFormat = "%s_%d";
          String valueFormat = "\"%s\",\"%s\"";

          // Only enabled entries are written, and each key uses the entry's position in the whole
          // list, so disabled entries leave gaps. For a disabled first entry and an enabled second
          // entry with brandKey b1 and collection c1, the only key is paint_collection_1, with the
          // value "b1","c1" including the quotes.
          for (BrandCollection brandCollection : collectionList) {
            if (brandCollection.enabled) {
              String brandCollectionValue =
                  String.format(
                      Locale.CANADA,
                      valueFormat,
                      brandCollection.brandKey,
                      brandCollection.collectionName);
              // indexOf returns the first element equal to this one, so entries that compare equal
              // all write to the first one's key.
              String brandCollectionKey =
                  String.format(
                      Locale.CANADA,
                      keyFormat,
                      "paint_collection",
                      collectionList.indexOf(brandCollection));
              collectionBundle.putString(brandCollectionKey, brandCollectionValue);
            }
          }
          analytics.logEvent("paint_collection_selected", collectionBundle);
        });
  }

  public static void logPaintColorSaved(
      Context context, FirebaseAnalytics analytics, PaintColor paintColor) {
    // The room list is loaded from resources on the calling thread before the task starts. It is
    // used only to decide whether room_name is sent.
    ArrayList<String> roomsList =
        new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.rooms)));

    AsyncTask.execute(
        () -> {
          Bundle savedPaintBundle = buildPaintBundle(context, paintColor);

          // Paint Color values
          savedPaintBundle.putDouble("paint_L", paintColor.paintLab[0]);
          savedPaintBundle.putDouble("paint_A", paintColor.paintLab[1]);
          savedPaintBundle.putDouble("paint_B", paintColor.paintLab[2]);

          // Scan of Paint
          if (paintColor.colorSource.equals("scan_match")) {
            // Scan Values
            savedPaintBundle.putDouble("scan_L", paintColor.scanLab[0]);
            // Scan Lab values and delta_E are added only when colorSource is exactly "scan_match";
            // for any other source, only the paint Lab values are sent.
            savedPaintBundle.putDouble("scan_A", paintColor.scanLab[1]);
            savedPaintBundle.putDouble("scan_B", paintColor.scanLab[2]);
            // Scan Accuracy
            savedPaintBundle.putDouble("delta_E", paintColor.deltaE);
          }

          // room_name is sent only when it exactly matches an entry of R.array.rooms; any other
          // value is left out of the event.
          if (roomsList.contains(paintColor.roomName)) {
            savedPaintBundle.putString("room_name", paintColor.roomName);
          }
          analytics.logEvent("paint_color_saved", savedPaintBundle);
        });
  }

  public static void logGeneratePaletteSelected(
      Context context, FirebaseAnalytics analytics, PaintColor paintColor) {
    Bundle generatePaletteBundle = buildPaintBundle(context, paintColor);
    analytics.logEvent("generate_palette_selected", generatePaletteBundle);
  }

  public static void logPurchasePaintSelected(
      Context context, FirebaseAnalytics analytics, PaintColor paintColor) {
    Bundle purchasePaintBundle = buildPaintBundle(context, paintColor);
    analytics.logEvent("purchase_paint_selected", purchasePaintBundle);
  }

  /**
   * Uses the answers passed in rather than AppPreferences, so this event does not depend on the
   * survey having been saved first.
   */
  public static void logWelcomeSurveyFinished(
      FirebaseAnalytics analytics, String usage, String age, String gender) {
    Bundle welcomeSurveyBundle = new Bundle();
    welcomeSurveyBundle.putString("usage_case", usage);
    welcomeSurveyBundle.putString("age_group", age);
    welcomeSurveyBundle.putString("gender", gender);
    analytics.logEvent("welcome_screen_survey_finished", welcomeSurveyBundle);
  }

  /**
   * scanLab must hold at least three values, which are read as L, a and b in that order.
   */
  public static void logColorScanned(Context context, FirebaseAnalytics analytics, double[] scanLab) {
    Bundle scanBundle = new Bundle();
    addUserProperties(context, scanBundle);

    // Scan Values
    scanBundle.putDouble("scan_L", scanLab[0]);
    scanBundle.putDouble("scan_A", scanLab[1]);
    scanBundle.putDouble("scan_B", scanLab[2]);

    analytics.logEvent("color_scanned", scanBundle);
  }

  public static void logScanMatchSelected(
      Context context, FirebaseAnalytics analytics, PaintColor paintColor) {
    // Unlike logPaintColorSaved, this method always sends scan values and delta_E, whatever
    // colorSource holds, and it does not send color_source.
    AsyncTask.execute(
        () -> {
          Bundle scanListBundle = new Bundle();
          addUserProperties(context, scanListBundle);

          // Paint Data
          scanListBundle.putString("paint_brand", paintColor.brand);
          scanListBundle.putString("paint_collection", paintColor.collection);
          scanListBundle.putString("paint_name", paintColor.paintName);
          scanListBundle.putString("paint_number", paintColor.paintNumber);

          // Paint Color values
          scanListBundle.putDouble("paint_L", paintColor.paintLab[0]);
          scanListBundle.putDouble("paint_A", paintColor.paintLab[1]);
          scanListBundle.putDouble("paint_B", paintColor.paintLab[2]);

          // Scan Values
          scanListBundle.putDouble("scan_L", paintColor.scanLab[0]);
          scanListBundle.putDouble("scan_A", paintColor.scanLab[1]);
          scanListBundle.putDouble("scan_B", paintColor.scanLab[2]);

          // Scan Accuracy
          scanListBundle.putDouble("delta_E", paintColor.deltaE);
          analytics.logEvent("scan_match_selected", scanListBundle);
        });
  }

  public static void logPaintColorShared(
      Context context, FirebaseAnalytics analytics, PaintColor paintColor) {
    Bundle shareSingleBundle = buildPaintBundle(context, paintColor);
    analytics.logEvent("paint_color_shared", shareSingleBundle);
  }

  public static void logPaintColorListShared(
      Context context, FirebaseAnalytics analytics, ArrayList<PaintColor> paintList) {
    AsyncTask.execute(
        () -> {
          Bundle shareAllBundle = new Bundle();
          String keyFormat = "%s_%d";
          addUserProperties(context, shareAllBundle);
          // Each paint gets four keys suffixed with its list index; for example, the third paint
          // writes paint_brand_2, paint_collection_2, paint_name_2 and paint_number_2.
          for (PaintColor tempPaint : paintList) {
            // indexOf uses PaintColor.equals, which compares brand plus a case-insensitive paint
            // number, so paints that compare equal share the first one's index and write to the
            // same keys.
            int listIndex = paintList.indexOf(tempPaint);
            shareAllBundle.putString(
                String.format(Locale.CANADA, keyFormat, "paint_brand", listIndex),
                tempPaint.brand);
            shareAllBundle.putString(
                String.format(Locale.CANADA, keyFormat, "paint_collection", listIndex),
                tempPaint.collection);
            shareAllBundle.putString(
                String.format(Locale.CANADA, keyFormat, "paint_name", listIndex),
                tempPaint.paintName);
            shareAllBundle.putString(
                String.format(Locale.CANADA, keyFormat, "paint_number", listIndex),
                tempPaint.paintNumber);
          }
          // An empty list still logs the event, carrying only the user properties.
          analytics.logEvent("paint_color_list_shared", shareAllBundle);
        });
  }
}
