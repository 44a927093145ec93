/*
 * Shows one paint color's detail: a library swatch drawn from the record's Lab values with
 * contrasting text, its LRV and its name notes, plus an optional second swatch for a scanned
 * surface or a scanned paint. The host passes in the record and the visibility flags through the
 * setters. onResume reads them to fill views that onCreateView binds once. Button taps and menu
 * items go back to the host activity through ColorDetailListener, or save through a dialog into
 * the database, and each action logs an analytics event. A first-run tutorial highlights the
 * toolbar menu and, once it hides, chains to a second showcase.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintAnalytics;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper;
import com.dalsatra.nixpaint.util.ShareHelper.ViewMode;

import java.util.ArrayList;
import java.util.Locale;

public class ColorDetailFragment extends Fragment {
    private Context context;
    private FragmentActivity activity;
    private View rootView;
    private PaintColor colorRecord;
    private ShowcaseView schemeShowcase;
    private ShowcaseView menuShowcase;
    /**
     * Lab values of a scanned surface, taken from the record in setColorRecord when it has them;
     * written back onto the record on save and drawn as the scan swatch when showScanned is on.
     */
    private double[] scanLab;
    private ArrayList<String> notes;
    /**
     * Static, so every instance shares it; the latest onCreate overwrites it with the host
     * activity's class name.
     */
    private static String screenName;
    private FirebaseAnalytics analytics;
    //
    // UI Elements
    //
    private Button purchaseButton;
    private Button schemeButton;
    private Button changeBrandButton;
    private View swatchLibrary;
    private View swatchScan;
    private TextView libraryName;
    private TextView libraryId;
    private TextView libraryLrv;
    private TextView libraryBrand;
    private TextView libraryCollection;
    private TextView scanName;
    private TextView scanId;
    private TextView scanBrand;
    private TextView scanCollection;
    private LinearLayout notesLayout;
    private LinearLayout notesValues;
    /**
     * Scheme, save and change-brand controls show unless the host turns them off, and the scanned
     * surface stays hidden unless turned on; these are read when the menu is built and in
     * onResume, so the setters must run before then.
     */
    private Boolean showScheme = true;
    private Boolean showSave = true;
    private Boolean showChangeBrand = true;
    private Boolean showScanned = false;
    private PaintColor scanRecord;
    /**
     * Passed unchanged to onSchemeRequested; defaults to scanning when the host never assigns it.
     */
    public ViewMode scanMode = ViewMode.scanning;

    //
    // Callback invoked after saving.
    //

    private SaveDialogFragment.SaveDialogListener saveListener = new SaveDialogFragment.SaveDialogListener() {
        // The dialog's customerField goes into notes, roomField into roomName and noteField into
        // primaryName; scanLab is copied only when non-null, so a record's existing scan values
        // survive a save without a scan.
        @Override
        public void onSaved(DialogFragment dialog) {
            colorRecord.notes = ((SaveDialogFragment) dialog).customerField.getText().toString();
            colorRecord.roomName = ((SaveDialogFragment) dialog).roomField.getText().toString();
            colorRecord.primaryName = ((SaveDialogFragment) dialog).noteField.getText().toString();
            if (scanLab != null) {
                colorRecord.scanLab = scanLab;
            }

            // The whole record is saved, then logged, then confirmed with a snackbar anchored to
            // rootView.
            InteriorDatabaseHelper.getInstance(context).saveSwatch(colorRecord);
            PaintAnalytics.logPaintColorSaved(context, analytics, colorRecord);
            Snackbar.make(rootView,
                    context.getString(R.string.save_completed),
                    Snackbar.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
        }
    };

    //=================================================//
    //  ListenerOnitems for menu tutorial showcase     //
    //=================================================//
    private OnShowcaseEventListener showcaseListener = new OnShowcaseEventListener() {
        public void onShowcaseViewTouchBlocked(MotionEvent e) {
        }

        public void onShowcaseViewHide(ShowcaseView showcaseView) {
        }

        // Clearing the preference here stops the menu tutorial from reappearing on the next
        // resume; the scheme showcase then starts, so the two tutorials run one after the other.
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            AppPreferences.setShareTutorial(context, false);
            showSchemeTutorial();
        }

        public void onShowcaseViewShow(ShowcaseView showcaseView) {
        }
    };

    public ColorDetailFragment() {
    }

    ColorDetailListener listener;

    //===========================//
    // Attach fragment to activity
    //===========================//
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
        try {
            // The host activity must implement ColorDetailListener, or attaching fails with a
            // ClassCastException that names the activity.
            listener = (ColorDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ColorDetailListener");
        }
    }

    //=====================//
    // Initialize fragment
    //=====================//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity stored in onAttach, so this is that activity's class name,
        // later sent as the screen class in onViewCreated.
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
        // Without this, onCreateOptionsMenu is never called and the save and share items never
        // appear.
        setHasOptionsMenu(true);
    }

    //-------------------//
    // Populate the view
    //-------------------//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so inflation and binding happen only once and
        // later calls return the same view and bound widgets.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_color_detail, container, false);
            bindViews();
        }
        return rootView;
    }

    //-------------------------//
    // Initialize UI controlls
    //-------------------------//
    private void bindViews() {
        purchaseButton = rootView.findViewById(R.id.button_purchase);
        schemeButton = rootView.findViewById(R.id.button_scheme);
        changeBrandButton = rootView.findViewById(R.id.button_change_brand);
        swatchLibrary = rootView.findViewById(R.id.library_swatch);
        swatchScan = rootView.findViewById(R.id.scan_swatch);
        // Both swatch containers hold labels with the same ids, so each lookup is scoped to its
        // own container; a lookup on rootView would return the first match only.
        libraryName = swatchLibrary.findViewById(R.id.color_name_label);
        libraryId = swatchLibrary.findViewById(R.id.color_id_label);
        libraryBrand = swatchLibrary.findViewById(R.id.color_brand_label);
        libraryCollection = swatchLibrary.findViewById(R.id.color_collection_label);
        scanName = swatchScan.findViewById(R.id.color_name_label);
        scanId = swatchScan.findViewById(R.id.color_id_label);
        scanBrand = swatchScan.findViewById(R.id.color_brand_label);
        scanCollection = swatchScan.findViewById(R.id.color_collection_label);
        // Only the library swatch gets an LRV label; the scan swatch shows name, id, brand and
        // collection.
        libraryLrv = swatchLibrary.findViewById(R.id.color_lrv_label);
        notesLayout = rootView.findViewById(R.id.notes_layout);
        notesValues = rootView.findViewById(R.id.notes_values);
    }

    //==================//
    // Create menu items
    //==================//
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //----------------//
        // Inflate the menu
        //----------------//
        inflater.inflate(R.menu.fragment_color_detail_action_items, menu);

        //--------------------------//
        // Show or hide the Save button
        //--------------------------//
        MenuItem item = menu.findItem(R.id.action_save);
        // The flag's value at menu creation decides visibility; changing it later has no effect
        // until the menu is rebuilt.
        item.setVisible(showSave);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //----------------------//
        // Show a save dialog
        //----------------------//
        item.setOnMenuItemClickListener(
                menuItem -> {
                    //----------------//
                    // Show save dialog
                    //----------------//
                    DialogFragment dialog = new SaveDialogFragment();
                    ((SaveDialogFragment) dialog).setListener(saveListener);
                    // A new dialog is created on each tap and wired to saveListener, so its fields
                    // reach onSaved only when the user confirms.
                    dialog.show(activity.getSupportFragmentManager(), "save_dialog");
                    return true;
                });

        //----------------//
        // Show Share button
        //----------------//
        item = menu.findItem(R.id.action_share);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item.setOnMenuItemClickListener(
                menuItem -> {
                    // Shares whichever record is current at tap time, not the one present when the
                    // menu was built.
                    ShareHelper.shareSwatch(context, colorRecord);
                    PaintAnalytics.logPaintColorShared(context, analytics, colorRecord);
                    return true;
                });
    }

    //------------------------//
    // Add button listeners
    //------------------------//
    private void setupButtons() {
        //----------------//
        // Setup view data
        //----------------//
        InteriorDatabaseHelper dbHelper = InteriorDatabaseHelper.getInstance(context);
        // An empty search key gives an empty url without a database lookup; a null or empty url
        // hides the purchase button as INVISIBLE, so its space in the layout is kept.
        String url = colorRecord.getSearchKey().isEmpty() ? "" :
                dbHelper.getStoresUrl(colorRecord.getSearchKey());

        if (url == null || url.isEmpty()) {
            purchaseButton.setVisibility(View.INVISIBLE);
        }

        purchaseButton.setOnClickListener(v -> {
            // url was captured when setupButtons ran, and setupButtons runs again on each resume,
            // so each resume looks the url up again.
            listener.onPurchaseRequested(url);
            PaintAnalytics.logPurchasePaintSelected(context, analytics, colorRecord);
        });

        schemeButton.setOnClickListener(v -> {
            // scanMode is read at tap time, so an assignment after setup still takes effect.
            listener.onSchemeRequested(colorRecord, scanMode);
            PaintAnalytics.logGeneratePaletteSelected(context, analytics, colorRecord);
        });

        changeBrandButton.setOnClickListener(v -> {
                    listener.onChangeBrandRequested(colorRecord);
                    PaintAnalytics.logCrossReferenceSelected(context, analytics, colorRecord);
                });

        //----------------------------------//
        // Show or hide action buttons
        //----------------------------------//
        if (showScheme) {
            // GONE, unlike the purchase button's INVISIBLE, removes the button from layout so
            // neighbours can move into its space.
            schemeButton.setVisibility(View.VISIBLE);
        } else {
            schemeButton.setVisibility(View.GONE);
        }

        if (showChangeBrand) {
            changeBrandButton.setVisibility(View.VISIBLE);
        } else {
            changeBrandButton.setVisibility(View.GONE);

            // Alignment
            RelativeLayout.LayoutParams schemeParams =
                    (RelativeLayout.LayoutParams) schemeButton.getLayoutParams();
            // With change-brand gone, the scheme and purchase buttons are pinned to the parent's
            // bottom; this cast requires both buttons to sit directly in a RelativeLayout.
            schemeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            schemeButton.setLayoutParams(schemeParams);

            RelativeLayout.LayoutParams purchaseParams =
                    (RelativeLayout.LayoutParams) purchaseButton.getLayoutParams();
            purchaseParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            purchaseButton.setLayoutParams(purchaseParams);
        }
    }

    //-------------------------//
    // Show scanned swatch data
    //-------------------------//
    private void showScanSwatch() {
        //------------//
        // Setup swatch
        //------------//
        short[] rgb = ColorConverter.toRgb(ColorConverter.fromLab(scanRecord.paintLab, ColorSpace.DEFAULT), ColorSpace.DEFAULT);
        // Lab goes through the library's default color space to RGB components, which Color.rgb
        // packs into an opaque color int.
        int colorValue = Color.rgb(rgb[0], rgb[1], rgb[2]);

        // Text color is chosen from the background so labels stay readable; the library swatch
        // uses the same helper.
        int textColor = ShareHelper.contrastTextColor(colorValue);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colorValue);
        swatchScan.setBackground(background);

        // Runs after the scanned-surface branch in onResume, so when both apply, scanRecord's
        // brand replaces the scanned-surface label.
        scanName.setText(scanRecord.paintName);
        scanId.setText(scanRecord.paintNumber);
        scanBrand.setText(scanRecord.brand);
        scanCollection.setText(scanRecord.collection);

        //------------------//
        // Apply Text Color
        //------------------//
        scanName.setTextColor(textColor);
        scanId.setTextColor(textColor);
        scanBrand.setTextColor(textColor);
        scanCollection.setTextColor(textColor);

        //------------------//
        // Show scanned display
        //------------------//
        scanName.setVisibility(View.VISIBLE);
        scanId.setVisibility(View.VISIBLE);
        scanBrand.setVisibility(View.VISIBLE);
        scanCollection.setVisibility(View.VISIBLE);
        swatchScan.setVisibility(View.VISIBLE);
    }

    //----------------------------//
    // Show purchase button tutorial
    //----------------------------//
    private void showSchemeTutorial() {
        //-----------------------------//
        // Create a showcase at button centre
        //-----------------------------//
        if ((schemeShowcase == null || !schemeShowcase.isShowing()) && activity != null && isAdded()) {
            // The point is computed when the showcase asks for it: horizontally centred on
            // rootView, vertically at the purchase button's middle; a button at window y 900 with
            // height 120 and a root 1080 wide gives (540, 960).
            Target target = () -> {
                int[] location = new int[2];
                purchaseButton.getLocationInWindow(location);
                int x = (rootView.getWidth() / 2);
                int y = location[1] + purchaseButton.getHeight() / 2;
                return new Point(x, y);
            };

            // Build failures are only logged; the purchase-tutorial preference below is cleared
            // whether or not the build succeeded.
            try {
                ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
                builder.setTarget(target);
                builder.setContentTitle(getString(R.string.tutorial_scheme_title));
                builder.setContentText(getString(R.string.tutorial_scheme_message));
                builder.setStyle(R.style.CustomShowcaseTheme);
                schemeShowcase = builder.build();

            } catch (Exception e) {
                Log.e("ColorDetailFragment", "Error initializing ShowcaseViewForPurchase()");
            }

            //----------------------//
            // Turn off the showcase
            //----------------------//
            AppPreferences.setPurchaseTutorial(context, false);
        }
    }

    //=============================//
    // Show the toolbar menu tutorial
    //=============================//
    private void showMenuTutorial() {
        //-----------------------------//
        // Create a showcase at the toolbar's menu
        //-----------------------------//
        if ((menuShowcase == null || !menuShowcase.isShowing()) && activity != null && isAdded()) {
            // Aims half a toolbar height in from the toolbar's right edge, at its vertical middle;
            // a toolbar 1080 wide and 168 high gives x 996 and y top plus 84. The activity must
            // contain a view with this toolbar id.
            Target target = () -> {
                View toolbar = activity.findViewById(R.id.toolbar);
                int[] location = new int[2];
                toolbar.getLocationInWindow(location);
                int x = toolbar.getWidth() - toolbar.getHeight() / 2;
                int y = location[1] + toolbar.getHeight() / 2;
                return new Point(x, y);
            };

            try {
                ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
                builder.setTarget(target);
                builder.setContentTitle(getString(R.string.tutorial_detail_menu_title));
                builder.setContentText(getString(R.string.tutorial_detail_menu_message));
                builder.setStyle(R.style.CustomShowcaseTheme);
                menuShowcase = builder.build();
                // Only this showcase has the listener, so hiding it is what clears the share
                // preference and starts the scheme tutorial.
                menuShowcase.setOnShowcaseEventListener(showcaseListener);

            } catch (Exception e) {
                Log.e("ColorDetailFragment", "Error initializing ShowcaseViewForShare()");
            }
        }
    }

    //-------------------------//
    // Populate the detail view
    //-------------------------//
    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to be an AppCompatActivity; a missing action bar just skips
        // the title.
        ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.title_color_detail));
        }

        // setupButtons runs on every resume, redoing the url lookup, listeners and visibility;
        // colorRecord must be set before the first resume because nothing here checks it for null.
        setupButtons();


        short[] rgb = ColorConverter.toRgb(ColorConverter.fromLab(colorRecord.paintLab, ColorSpace.DEFAULT), ColorSpace.DEFAULT);
        int colorvalue = Color.rgb(rgb[0], rgb[1], rgb[2]);

        int textColor = ShareHelper.contrastTextColor(colorvalue);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colorvalue);
        swatchLibrary.setBackground(background);

        libraryName.setText(colorRecord.paintName);
        libraryId.setText(colorRecord.paintNumber);
        libraryBrand.setText(colorRecord.brand);
        libraryCollection.setText(colorRecord.collection);

        //--------------------------//
        // Fill in lrv
        //--------------------------//
        libraryLrv.setText(String.format(Locale.CANADA, "LRV: %.0f", colorRecord.getLuminance()));

        //------------------//
        // Apply Text Color
        //------------------//
        libraryName.setTextColor(textColor);
        // Text color is applied to all five labels; the LRV above uses %.0f under a fixed locale,
        // so a luminance of 62.5 shows as LRV: 63 on any device.
        libraryId.setTextColor(textColor);
        libraryBrand.setTextColor(textColor);
        libraryCollection.setTextColor(textColor);
        libraryLrv.setTextColor(textColor);

        //------------------//
        // Show library display
        //------------------//
        libraryName.setVisibility(View.VISIBLE);
        libraryId.setVisibility(View.VISIBLE);
        libraryBrand.setVisibility(View.VISIBLE);
        libraryCollection.setVisibility(View.VISIBLE);
        libraryLrv.setVisibility(View.VISIBLE);
        // The LRV label's params are cast to RelativeLayout params, so its parent must be a
        // RelativeLayout; its height is reset to wrap content on each resume.
        RelativeLayout.LayoutParams lrvParams = (RelativeLayout.LayoutParams) libraryLrv.getLayoutParams();
        lrvParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        libraryLrv.setLayoutParams(lrvParams);

        // Clearing first matters because onResume repeats on the same cached rootView; without it,
        // notes would pile up on each resume.
        notesLayout.removeAllViews();
        for (String note : notes) {
            // Inflated with no parent, so the layout params are supplied at addView; notesValues
            // is made visible only when at least one note exists.
            TextView labelView = (TextView) LayoutInflater.from(context).inflate(R.layout.note_textview_layout, null);
            labelView.setText(note);
            LinearLayout.LayoutParams params
                    = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            notesLayout.addView(labelView, params);
            notesValues.setVisibility(View.VISIBLE);
        }

        //------------------//
        // Turn on tutorials
        //------------------//
        if (AppPreferences.shouldShowShareTutorial(context)) {
            // Only the menu tutorial starts here; the scheme tutorial follows from the showcase
            // listener once this one hides.
            showMenuTutorial();
        }

        //-----------------------------//
        // Show scanned surface if available
        //-----------------------------//
        if (showScanned && scanLab != null) {
            // Needs both the flag and Lab values; only the brand label gets text, set to the fixed
            // scanned-surface string, and the other scan labels keep their layout state.
            short[] scanRgb = ColorConverter.toRgb(ColorConverter.fromLab(scanLab, ColorSpace.DEFAULT), ColorSpace.DEFAULT);
            int cBackground = Color.rgb(scanRgb[0], scanRgb[1], scanRgb[2]);
            GradientDrawable cBack = new GradientDrawable();
            cBack.setColor(cBackground);
            swatchScan.setBackground(cBack);
            scanBrand.setText(context.getString(R.string.scanned_surface));

            //----------------//
            // Apply Text Color
            //----------------//
            scanBrand.setTextColor(ShareHelper.contrastTextColor(cBackground));

            //----------------//
            // Enable scanned display
            //----------------//
            scanBrand.setVisibility(View.VISIBLE);
            swatchScan.setVisibility(View.VISIBLE);
        }

        //------------------------//
        // Show scanned paint data
        //------------------------//
        if (scanRecord != null) {
            // A scanned paint record fills every scan label and can appear with or without
            // showScanned.
            showScanSwatch();
        }
    }

    //=============================//
    // Track the screen for analytics.
    //=============================//
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports the screen under a fixed name plus the host class name captured in onCreate.
        analytics.setCurrentScreen(activity, "Color Details", screenName);
    }

    //--------------------------------//
    // Configuration setters
    //--------------------------------//
    public void setShowChangeBrand(Boolean showChangeBrand) {
        this.showChangeBrand = showChangeBrand;
    }

    public void setShowSave(Boolean showSave) {
        this.showSave = showSave;
    }

    public void setShowScheme(Boolean showScheme) {
        this.showScheme = showScheme;
    }

    public void setColorRecord(PaintColor colorRecord) {
        // Notes are derived once here from getNames(false), so later edits to the record's names
        // do not reach the view until this is called again.
        this.colorRecord = colorRecord;
        notes = colorRecord.getNames(false);
        // scanLab is replaced only when the new record has one; otherwise a previous record's scan
        // values remain.
        if (colorRecord.scanLab != null) {
            scanLab = colorRecord.scanLab;
        }
    }

    public void setShowScanned(Boolean shouldShow) {
        showScanned = shouldShow;
    }

    public void setScanRecord(PaintColor scanRecord) {
        this.scanRecord = scanRecord;
    }

    public void setLegacyFlag(Boolean legacyFlag) {
    }

    //----------//
    // Call back
    //----------//
    public interface ColorDetailListener {
        //--------------//
        // Change brand callback
        //--------------//
        void onChangeBrandRequested(PaintColor color);

        //--------------//
        // Generate scheme callback
        //--------------//
        void onSchemeRequested(PaintColor color, ViewMode mode);

        //--------------//
        // Purchase callback
        //--------------//
        void onPurchaseRequested(String url);
    }
}
