/*
 * Shows, as a tappable list, the paints that fit one color scheme around a base color. The creator
 * calls configure and then loadMatches, which fills matches through ColorHarmonies.suggestColors
 * and sets the scheme's label and name. This happens before the fragment is attached, so matches
 * can be checked to decide whether the page is shown at all. Once attached, the host activity must
 * implement PalettePageListener, and a tapped paint is tagged with the scheme name and passed to
 * it.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.LibraryBrowserAdapter;
import com.dalsatra.nixpaint.util.ColorHarmonies;
import com.dalsatra.nixpaint.util.PaintColor;

import java.util.ArrayList;

/**
 * This class represents a single page in the color scheme viewer.
 */

public class PalettePageFragment extends Fragment
{
    /**
     * Static, so it is shared by every page instance; each onCreate overwrites it with the host
     * activity's class name for analytics.
     */
    private static String screenClassName;
    /**
     * Package-visible so the creating fragment can check it for emptiness. It stays empty until
     * loadMatches replaces it.
     */
    ArrayList<PaintColor> matches = new ArrayList<>();
    /**
     * Scheme number from 0 to 7; it selects both the harmony computed and the labels.
     */
    public int paletteIndex;
    public String paletteLabel = "";
    private double[] baseColor;
    private ArrayList<PaintColor> palettes;
    private FragmentActivity activity;
    private Context context;
    private ListView matchList;
    private LibraryBrowserAdapter adapter;
    private FirebaseAnalytics analytics;
    private String paletteName;
    private PalettePageListener listener;
    public interface PalettePageListener
    {
        void onSchemeColorSelected(PaintColor paint);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Replaces the context given to configure with the one the fragment is attached to.
        this.context = context;
        try
        {
            activity = getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
        try
        {
            listener = (PalettePageListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement PalettePageListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        screenClassName = activity.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_palette_page, container, false);
        matchList = rootView.findViewById(R.id.palette_match_list);
        matchList.setDividerHeight(0);
        matchList.setDivider(null);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The adapter is rebuilt on every resume over the current matches list.
        adapter = new LibraryBrowserAdapter(context, R.layout.library_browser_cell, matches, false);
        matchList.setAdapter(adapter);
        matchList.setOnItemClickListener((parent, view, position, id) ->
        {
            PaintColor selectedMatch = matches.get(position);
            // Records where the pick came from, e.g. a split-complementary page writes
            // "palette_split_complementary". The tag goes onto the matched PaintColor object
            // itself before the listener receives it.
            selectedMatch.colorSource = "palette_" + paletteName;
            listener.onSchemeColorSelected(selectedMatch);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // paletteName was set by setPaletteLabels during loadMatches, before the view existed.
        analytics.setCurrentScreen(activity, "Palette Page " + paletteName, screenClassName);
    }

    void loadMatches()
    {
        // Needs configure to have run first, since it reads baseColor, palettes and paletteIndex.
        matches = ColorHarmonies.suggestColors(baseColor, palettes, paletteIndex);
        setPaletteLabels(context, paletteIndex);
    }

    void configure(Context context, ArrayList<PaintColor> palettes, double[] baseColor, int index)
    {
        this.context = context;
        this.palettes = palettes;
        this.baseColor = baseColor;
        paletteIndex = index;
    }

    /**
     * Maps the scheme index to a localized tab label and to a fixed name used for analytics and
     * the color-source tag. Indexes 5 and 6 are the two tetradic variants, and any other index
     * sets both to empty strings.
     */
    void setPaletteLabels(Context context, int index)
    {
        switch (index)
        {
            case 0:
            {
                paletteLabel = context.getString(R.string.palette_monochromatic);
                paletteName = "monochromatic";
                break;
            }
            case 1:
            {
                paletteLabel = context.getString(R.string.palette_complementary);
                paletteName = "complementary";
                break;
            }
            case 2:
            {
                paletteLabel = context.getString(R.string.palette_analogous);
                paletteName = "analogous";
                break;
            }
            case 3:
            {
                paletteLabel = context.getString(R.string.palette_split_complementary);
                paletteName = "split_complementary";
                break;
            }
            case 4:
            {
                paletteLabel = context.getString(R.string.palette_triadic);
                paletteName = "triadic";
                break;
            }
            case 5:
            {
                paletteLabel = context.getString(R.string.palette_tetradic_a);
                paletteName = "tetradic_A";
                break;
            }
            case 6:
            {
                paletteLabel = context.getString(R.string.palette_tetradic_b);
                paletteName = "tetradic_B";
                break;
            }
            case 7:
            {
                paletteLabel = context.getString(R.string.palette_square);
                paletteName = "square";
                break;
            }
            default:
            {
                paletteLabel = "";
                paletteName = "";
            }
        }
    }
}
