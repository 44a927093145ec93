/*
 * Shows a welcome questionnaire in which the user picks usage, age and gender from popup menus and
 * ticks a consent box under text linked to the EULA and privacy policy. Each pick shows the
 * localized label in a read-only field and stores the item's position in its string array. After
 * every pick or checkbox change, the registered SurveyValidityListener is told whether all three
 * fields are filled and consent is checked. The get...String methods map the stored positions back
 * to labels from Canada-locale resources, so the reported answers do not depend on the device
 * language. onAttach supplies the context, and onCreateView inflates and binds the views once.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.dalsatra.nixpaint.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class WelcomeSurveyFragment extends Fragment {

    /**
     * The host implements this; it receives true only when isSurveyComplete holds.
     */
    public interface SurveyValidityListener {
        void onValidityChanged(boolean validity);
    }

    private View rootView;
    private Context context;

    private TextView usageHeading;
    private TextView ageHeading;
    private TextView genderHeading;
    private EditText usageField;
    private EditText ageField;
    private EditText genderField;
    private ImageButton usageButton;
    private ImageButton ageButton;
    private ImageButton genderButton;

    private TextView policyConsent;
    private IndeterminateCheckBox consentCheckbox;

    private SurveyValidityListener listener;

    private int usageIndex = -1; //-1 means the user has not made a selection yet
    /**
     * These follow the same -1 rule as usageIndex and index the ages and genders arrays.
     */
    private int ageIndex = -1;
    private int genderIndex = -1;

    /**
     * Copies the configuration before setting the locale so the original context's resources are
     * left unchanged, then returns resources that resolve in desiredLocale.
     */
    private Resources localizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * The menu is rebuilt from R.array.usages on every click, so its items keep the array order
     * that usageIndex and getUsageString rely on.
     */
    private View.OnClickListener usageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String>usageArrayList = new ArrayList<>(Arrays.asList(
                    context.getResources().getStringArray(R.array.usages)));

            PopupMenu popup = new PopupMenu(context, usageButton);
            Menu menu = popup.getMenu();

            for (String s : usageArrayList) {
                menu.add(s);
            }

            // setText followed by append puts the title in the field; indexOf maps the title back
            // to its array position, taking the first match if two items share a label.
            popup.setOnMenuItemClickListener(item -> {
                usageField.setText("");
                usageField.append(item.getTitle());
                usageIndex = usageArrayList.indexOf(item.getTitle().toString());

                // The listener may not be registered yet; the selection is still recorded without
                // it.
                if (listener != null) { listener.onValidityChanged(isSurveyComplete()); }
                return true;
            });

            popup.show();
        }

    };

    /**
     * Follows the same flow as usageClickListener, over R.array.ages and ageIndex.
     */
    private View.OnClickListener ageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String> ageArrayList = new ArrayList<>(Arrays.asList(
                    context.getResources().getStringArray(R.array.ages)
            ));
            PopupMenu popup = new PopupMenu(context, ageButton);
            Menu menu = popup.getMenu();

            for (String s : ageArrayList) {
                menu.add(s);
            }

            popup.setOnMenuItemClickListener(item -> {
                ageField.setText("");
                ageField.append(item.getTitle());
                ageIndex = ageArrayList.indexOf(item.getTitle().toString());

                if (listener != null) { listener.onValidityChanged(isSurveyComplete()); }
                return true;
            });

            popup.show();
        }
    };

    /**
     * Follows the same flow as usageClickListener, over R.array.genders and genderIndex.
     */
    private View.OnClickListener genderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String> genderArrayList = new ArrayList<>(Arrays.asList(
                    context.getResources().getStringArray(R.array.genders)
            ));
            PopupMenu popup = new PopupMenu(context, genderButton);
            Menu menu = popup.getMenu();

            for (String s : genderArrayList) {
                menu.add(s);
            }

            popup.setOnMenuItemClickListener(item -> {
                genderField.setText("");
                genderField.append(item.getTitle());
                genderIndex = genderArrayList.indexOf(item.getTitle().toString());

                if (listener != null) { listener.onValidityChanged(isSurveyComplete()); }
                return true;
            });

            popup.show();
        }
    };

    private void bindViews() {
        usageHeading = rootView.findViewById(R.id.usage_heading);
        ageHeading = rootView.findViewById(R.id.age_heading);
        genderHeading = rootView.findViewById(R.id.gender_heading);
        usageField = rootView.findViewById(R.id.usage_field);
        ageField = rootView.findViewById(R.id.age_field);
        genderField = rootView.findViewById(R.id.gender_field);
        usageButton = rootView.findViewById(R.id.usage_button);
        ageButton = rootView.findViewById(R.id.age_button);
        genderButton = rootView.findViewById(R.id.gender_button);
        policyConsent = rootView.findViewById(R.id.policy_consent);
        consentCheckbox = rootView.findViewById(R.id.consent_checkbox);

        usageHeading.setText(context.getString(R.string.questionnaire_usage));
        ageHeading.setText(context.getString(R.string.questionnaire_age));
        genderHeading.setText(context.getString(R.string.questionnaire_gender));

        // Making the fields non-focusable stops typing, so their text only comes from the menus
        // and stays in step with the stored indexes.
        usageField.setFocusable(false);
        ageField.setFocusable(false);
        genderField.setFocusable(false);

        usageButton.setOnClickListener(usageClickListener);
        ageButton.setOnClickListener(ageClickListener);
        genderButton.setOnClickListener(genderClickListener);

        // Tapping a field opens the same menu as its button.
        usageField.setOnClickListener(usageClickListener);
        ageField.setOnClickListener(ageClickListener);
        genderField.setOnClickListener(genderClickListener);

        // A change in consent re-checks completeness the same way a menu pick does.
        consentCheckbox.setOnStateChangedListener((checkBox, isChecked) -> {
            if (listener != null) { listener.onValidityChanged(isSurveyComplete()); }
        });

        //Link the EULA and privacy policy titles in the consent text to their URLs
        policyConsent.setText(context.getString(R.string.privacy_policy_consent, context.getString(R.string.title_eula), context.getString(R.string.title_privacy_policy)));
        policyConsent.setMovementMethod(LinkMovementMethod.getInstance());

        // The titles are compiled as regular expressions, so any regex metacharacters in them
        // affect which text gets linked.
        Pattern eulaPattern = Pattern.compile(context.getString(R.string.title_eula));
        Pattern privacyPattern = Pattern.compile(context.getString(R.string.title_privacy_policy));

        // Each filter ignores the matched text and returns the configured URL; because that URL is
        // also passed as the scheme, Linkify keeps it as the link target without adding a prefix.
        Linkify.TransformFilter eulaFilter = (m, s) -> { return context.getString(R.string.url_eula); };
        Linkify.TransformFilter privacyFilter = (m, s) -> { return context.getString(R.string.url_privacy); };

        Linkify.addLinks(policyConsent, eulaPattern, context.getString(R.string.url_eula), null, eulaFilter);
        Linkify.addLinks(policyConsent, privacyPattern, context.getString(R.string.url_privacy), null, privacyFilter);
    }

    /**
     * Completeness is judged from the field text, not the indexes. If any view is still null
     * because bindViews has not run, the NullPointerException is caught and the result is false.
     */
    private boolean isSurveyComplete() {
        boolean complete = false;
        try {
            complete = consentCheckbox.getState() && !usageField.getText().toString().isEmpty() && !ageField.getText().toString().isEmpty() &&
                    !genderField.getText().toString().isEmpty();
        }
        catch (NullPointerException ignored) {}
        return complete;
    }

    /**
     * Reads the label at ageIndex from the Canada-locale ages array, which assumes every localized
     * copy lists items in the same order. For example, picking the third item sets ageIndex to 2
     * and returns the en_CA label at position 2 on any device language. With no selection the
     * index is -1, get throws, and an empty string is returned.
     */
    public String getAgeString(Context context) {
        ArrayList<String>ageArrayList = new ArrayList<>(Arrays.asList(
                        localizedResources(context, Locale.CANADA).getStringArray(R.array.ages)));
        String ageString;
        try {
            ageString = ageArrayList.get(ageIndex);
        }
        catch (IndexOutOfBoundsException e) {
         Log.e("WelcomeSurveyFragment", "Invalid selection for ageString");
         ageString = "";
        }

        return ageString;
    }

    /**
     * Uses the same lookup as getAgeString, over the genders array and genderIndex, and also
     * returns an empty string when nothing is chosen.
     */
    public String getGenderString(Context context) {
        ArrayList<String>genderArrayList = new ArrayList<>(Arrays.asList(
                        localizedResources(context, Locale.CANADA).getStringArray(R.array.genders)));
        String genderString;
        try {
            genderString = genderArrayList.get(genderIndex);
        }
        catch (IndexOutOfBoundsException e) {
            Log.e("WelcomeSurveyFragment", "Invalid selection for genderString");
            genderString = "";
        }

        return genderString;
    }

    /**
     * Uses the same lookup as getAgeString, over the usages array and usageIndex.
     */
    public String getUsageString(Context context) {
        ArrayList<String>usageArrayList = new ArrayList<>(Arrays.asList(
                localizedResources(context, Locale.CANADA).getStringArray(R.array.usages)));
        String usageString;
        try {
            usageString = usageArrayList.get(usageIndex);
        }
        catch (IndexOutOfBoundsException e) {
            Log.e("WelcomeSurveyFragment", "Invalid selection for usageString");
            usageString = "";
        }

        return usageString;

    }

    /**
     * Can be called before or after the view exists; passing null turns off the callbacks.
     */
    public void setSurveyListener(SurveyValidityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for bindViews and the click listeners, which need it once onCreateView has run.
        this.context = context;

        try {
            getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating only once keeps the bound views, and with them the field text and stored
        // indexes, across repeated onCreateView calls on the same fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_welcome_survey, container, false);
            bindViews();
        }

        return rootView;
    }


}
