/*
 * Shows a list of PaintColor matches as rows filled with each paint's own swatch colour. Name,
 * number, brand and collection are drawn in a text colour picked for contrast against that swatch.
 * When dividers are on, each row compares its deltaE with the next row's through isDifferentRange
 * and shows a title where one band of match quality ends. The bands are below 2.0, from 2.0 to
 * below 5.0, and 5.0 upward.
 */
package com.dalsatra.nixpaint.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.List;

public class LibraryBrowserAdapter
        extends ArrayAdapter<PaintColor> {
    private Context context;
    /**
     * Set once at construction; when false, no row ever shows a divider title.
     */
    private Boolean showDividers;
    /**
     * The list size taken at construction, used to find the last row, which has no next row to
     * compare with.
     */
    private int count;

    public LibraryBrowserAdapter(Context context, int id, List<PaintColor> paints, boolean showDividers) {
        super(context, id, paints);
        this.context = context;
        count = paints.size();
        this.showDividers = showDividers;
    }

    /**
     * Maps each deltaE to a band rank (0 under 2.0, 1 under 5.0, 2 otherwise) and reports whether
     * the two ranks differ. For example, 1.9 and 4.9 give ranks 0 and 1, so the result is true.
     * Both 2.5 and 4.9 give rank 1, so the result is false. Only the band matters, not the size of
     * the gap.
     */
    private boolean isDifferentRange(double e1, double e2) {
        int[] ranks = new int[2];
        double[] dE = new double[] { e1, e2 };

        for (int i = 0; i < 2; i++) {
            if (dE[i] < 2.0) {
                ranks[i] = 0;
            } else if (dE[i] < 5.) {
                ranks[i] = 1;
            } else {
                ranks[i] = 2;
            }
        }

        return ranks[0] != ranks[1];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LibraryCellHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.library_browser_cell, null);

            holder = new LibraryCellHolder();

            holder.nameLabel = convertView.findViewById(R.id.color_name_label);
            holder.idLabel = convertView.findViewById(R.id.color_id_label);
            holder.brandLabel = convertView.findViewById(R.id.color_brand_label);
            holder.collectionLabel = convertView.findViewById(R.id.color_collection_label);
            holder.swatch = convertView.findViewById(R.id.swatch);
            holder.dividerTitle = convertView.findViewById(R.id.divider_title);

            convertView.setTag(holder);
        } else {
            holder = (LibraryCellHolder) convertView.getTag();
        }

        PaintColor paint = getItem(position);

        if (paint == null) return convertView;

        // The stored Lab value is converted to doubles and then to three RGB components in the
        // reference colour space, which Color.rgb packs into the swatch colour.
        double[] nibDoubleLab = ColorConverter.toDoubleLab(paint.paintLab, ColorSpace.REFERENCE);
        short[] rgb16bit = ColorConverter.labToRgb(nibDoubleLab,
                ColorSpace.REFERENCE);
        int rgb = Color.rgb(rgb16bit[0], rgb16bit[1], rgb16bit[2]);
        // A single contrast colour, chosen from the swatch, is applied to all four labels so they
        // stay readable on it.
        int textColor = ShareHelper.contrastTextColor(rgb);
        // A new drawable is made on each bind to hold this row's colour as the swatch background.
        final GradientDrawable swatchColor = new GradientDrawable();
        swatchColor.setColor(rgb);
        holder.swatch.setBackground(swatchColor);
        holder.nameLabel.setText(paint.paintName);
        holder.idLabel.setText(paint.paintNumber);
        holder.brandLabel.setText(paint.brand);
        holder.collectionLabel.setText(paint.collection);
        holder.nameLabel.setTextColor(textColor);
        holder.idLabel.setTextColor(textColor);
        holder.brandLabel.setTextColor(textColor);
        holder.collectionLabel.setTextColor(textColor);
        // All four labels are made visible on every bind, so a recycled row always shows them.
        holder.nameLabel.setVisibility(View.VISIBLE);
        holder.idLabel.setVisibility(View.VISIBLE);
        holder.brandLabel.setVisibility(View.VISIBLE);
        holder.collectionLabel.setVisibility(View.VISIBLE);
        // The title goes on the row just before a band change, and its text follows this row's
        // band. For example, deltaE 1.5 followed by 3.0 shows "good matches" here. The last row
        // has no next row, so like a row with dividers off it hides a title a recycled cell showed.
        if (showDividers && position < count -1) {
            PaintColor nextPaint = getItem(position + 1);
            if (nextPaint == null) {
                holder.dividerTitle.setVisibility(View.GONE);
            } else {
                boolean changed = isDifferentRange(paint.deltaE, nextPaint.deltaE);
                if (!changed) {
                    holder.dividerTitle.setVisibility(View.GONE);
                } else {
                    holder.dividerTitle.setVisibility(View.VISIBLE);
                    // Any row below 2.0 gets the good-matches title, and rows in both higher bands
                    // get the poor-matches one. For example, 3.0 followed by 6.0 also shows poor
                    // matches.
                    if (paint.deltaE < 2.0) {
                        holder.dividerTitle.setText(context.getString(R.string.title_good_matches));
                    } else {
                        holder.dividerTitle.setText(context.getString(R.string.title_poor_matches));
                    }
                }
            }
        } else {
            holder.dividerTitle.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class LibraryCellHolder {
        TextView nameLabel;
        TextView idLabel;
        TextView brandLabel;
        TextView collectionLabel;
        View swatch;
        TextView dividerTitle;
    }
}
