/*
 * A bottom sheet that, in mode 0, lists the database's regions with names in the device language
 * and flags the saved region. Tapping a row saves it as the user's region and notifies the
 * listener. Any other mode shows an empty list and a tap only dismisses. Title and mode arrive as
 * arguments from newInstance, are read once when the view is first inflated, and onResume refills
 * the header and list each time.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.SettingsOptionAdapter;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.catalog.Option;
import com.dalsatra.nixpaint.util.catalog.Region;

import java.util.ArrayList;
import java.util.Locale;

public class OptionsBottomSheet extends BottomSheetDialogFragment {
    private Context context;

    /**
     * UI elements
     */
    private TextView headerLabel;
    private ListView optionsList;

    private String title;
    /**
     * Stays -1 when no arguments were given, which selects the empty list.
     */
    private int mode = -1;
    private OptionSelectedListener optionSelectedListener;

    private View rootView;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The sheet closes on any tap; only mode 0 acts, storing the row id the adapter
            // reports as the region id.
            dismiss();

            if (mode == 0) {
                AppPreferences.setUserRegion(context, id);
                if (optionSelectedListener != null) {
                    optionSelectedListener.onOptionSelected(id);
                }
            }
        }
    };

    private void bindViews() {
        headerLabel = rootView.findViewById(R.id.header_line_text);
        optionsList = rootView.findViewById(R.id.options_list_view);
        optionsList.setOnItemClickListener(itemClickListener);

        // Arguments are read only when rootView is first inflated, since onCreateView reuses the
        // cached view.
        readArguments(getArguments());
    }

    public static OptionsBottomSheet newInstance(String title, int mode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("mode", mode);
        OptionsBottomSheet fragment = new OptionsBottomSheet();
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments(Bundle args) {
        // Null arguments leave title null and mode -1.
        if (args == null) return;
        title = args.getString("title");
        mode = args.getInt("mode");
    }

    private ArrayList<Option> buildOptions(Context context) {
        String language = Locale.getDefault().getLanguage();
        long userRegion = AppPreferences.getUserRegion(context);
        ArrayList<Region> regions = InteriorDatabaseHelper.getInstance(context).getRegions();
        ArrayList<Option> options = new ArrayList<>();
        for (Region region : regions) {
            String regionName;
            // Matching uses contains on the language code; French and Spanish names are used as
            // they are, while Indonesian, Japanese and Korean fall back to English when their name
            // is empty, so language ja with an empty nameJa shows nameEn.
            if (language.contains("fr")) {
                regionName = region.nameFr;
            } else if (language.contains("es")) {
                regionName = region.nameEs;
            } else if (language.contains("in") && !region.nameIn.isEmpty()) {
                regionName = region.nameIn;
            } else if (language.contains("ja") && !region.nameJa.isEmpty()) {
                regionName = region.nameJa;
            } else if (language.contains("ko") && !region.nameKo.isEmpty()) {
                regionName = region.nameKo;
            } else {
                regionName = region.nameEn;
            }

            Option.Builder option = new Option.Builder();
            option.setId(region.regionId);
            option.setLabel(regionName);
            option.setDescription("");
            // Only the row whose id equals the saved region is flagged, which marks the current
            // choice.
            option.setEnabled(region.regionId == userRegion);
            options.add(option.build());
        }
        return options;
    }

    @Override
    public void onResume() {
        super.onResume();

        headerLabel.setText(title);

        ArrayList<Option> options = new ArrayList<>();
        // Modes other than 0 give the adapter an empty list.
        if (mode == 0) {
            options = buildOptions(context);
        }
        SettingsOptionAdapter adapter =
                new SettingsOptionAdapter(context, R.layout.cell_settings_option_list, options);
        optionsList.setAdapter(adapter);
    }

    public interface OptionSelectedListener {
        void onOptionSelected(long regionId);
    }

    public void setOptionSelectedListener(OptionSelectedListener listener) {
        optionSelectedListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bottom_settings_options, container, false);
            bindViews();
        }
        return rootView;
    }
}
