/*
 * Drives an expandable list in which each group is a Brand and its children are that brand's
 * BrandCollection entries, looked up in childrenByBrand by brand key. A group row shows a logo or
 * name, a tri-state checkbox taken from brandStates, an expand indicator and a top divider, and
 * disabled brands are greyed out. The lists and maps passed in are kept as references, so changes
 * the caller makes to them appear on the next redraw. Taps on the expand indicator go to the
 * OnGroupClickListener with the group's position and its expanded state at bind time.
 */
package com.dalsatra.nixpaint.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.util.BrandCollection;
import com.dalsatra.nixpaint.util.catalog.Brand;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PaintCollectionAdapter
        extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Group order; every groupPosition is an index into this list.
     */
    private ArrayList<Brand> groups;
    /**
     * Maps each brand key to enabled, disabled or partly enabled. For a brand with no entry, the
     * group row's name, logo and check state are not updated.
     */
    private HashMap<String, ShareHelper.TriState> brandStates;
    /**
     * Children per brand key; a key with no entry reads as a group with zero children.
     */
    private HashMap<String, ArrayList<BrandCollection>> childrenByBrand;
    /**
     * May be null, in which case taps on the indicator do nothing.
     */
    private OnGroupClickListener listener;
    private float density;

    public PaintCollectionAdapter(Context context,
                                  ArrayList<Brand> groups,
                                  HashMap<String, ShareHelper.TriState> brandStates,
                                  HashMap<String, ArrayList<BrandCollection>> childrenByBrand,
                                  OnGroupClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.brandStates = brandStates;
        this.childrenByBrand = childrenByBrand;
        this.listener = listener;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Indeterminate marks the box checked and then flags it indeterminate, while the other two
     * states only set checked or unchecked. The value must not be null, since switching on a null
     * enum throws NullPointerException; the caller checks this before calling.
     */
    private static void setCheckState(IndeterminateCheckBox view, ShareHelper.TriState value) {
        switch(value) {
            case indeterminate:
                view.setState(Boolean.TRUE);
                view.setIndeterminate(true);
                break;

            case enabled:
                view.setState(Boolean.TRUE);
                break;

            case disabled:
                view.setState(Boolean.FALSE);
                break;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null rather than throwing when the brand has no children list.
        ArrayList<BrandCollection> cGroup = childrenByBrand.get(groups.get(groupPosition).brandKey);
        if (cGroup != null) {
            return cGroup.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions within the group, consistent with hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent) {
        ChildHolder holder;

        if (convertView == null) {
            holder = new ChildHolder();

            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.paint_collection_cell, null);
            // The indent is shown so that child rows, which reuse the collection cell layout, sit
            // inset under their brand.
            convertView.findViewById(R.id.indent).setVisibility(View.VISIBLE);

            holder.nameText = convertView.findViewById(R.id.collection_name);
            holder.checkBox = convertView.findViewById(R.id.checkBox);
            convertView.findViewById(R.id.adapter_divider_bottom);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // The children list is fetched again by brand key. When it is missing, the row keeps
        // whatever a recycled view held.
        ArrayList<BrandCollection> cGroup = childrenByBrand.get(
                groups.get(groupPosition).brandKey);
        if (cGroup != null) {
            holder.nameText.setText(cGroup.get(childPosition).collectionName);
            holder.checkBox.setChecked(cGroup.get(childPosition).enabled);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<BrandCollection> cGroup = childrenByBrand.get(groups.get(groupPosition).brandKey);
        return cGroup != null ? cGroup.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder;

        if (convertView == null) {
            holder = new GroupHolder();

            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.paint_brand_cell, null);
            holder.label = convertView.findViewById(R.id.brand_label);
            holder.logo = convertView.findViewById(R.id.brand_logo);
            holder.expandIndicator = convertView.findViewById(R.id.ic_expand_indicator);
            holder.checkBox = convertView.findViewById(R.id.brand_checkbox);
            holder.checkContainer = convertView.findViewById(R.id.brand_checkbox_container);
            holder.divider = convertView.findViewById(R.id.adapter_divider_top);
            holder.expandIndicator.setVisibility(View.VISIBLE);
            holder.checkContainer.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // The listener is set on every bind, not only at inflation, so it captures this call's
        // groupPosition and isExpanded rather than those of the group the recycled view showed
        // earlier.
        holder.expandIndicator.setOnClickListener(view -> {
            if (listener != null) {
                listener.onGroupClicked(groupPosition, isExpanded);
            }
        });

        // Picks the expand or collapse icon from the current expanded state.
        int indicator = isExpanded ? R.drawable.ic_checkbox_expand : R.drawable.ic_checkbox_collapse;
        holder.expandIndicator.setImageDrawable(ContextCompat.getDrawable(context, indicator));

        Brand brand = groups.get(groupPosition);
        ShareHelper.TriState state = brandStates.get(brand.brandKey);
        String brandName = brand.brandName;

        // Name, logo, checkbox and dimming are updated only when the brand has both a name and an
        // entry in brandStates.
        if (brandName != null && state != null) {
            holder.label.setText(brandName);

            // Same logo lookup as the plain brand list: a loaded bitmap first, then a drawable
            // named after the brand key, otherwise the text label.
            int resourceID = context.getResources()
                    .getIdentifier(
                    brand.brandKey,
                    "drawable",
                    context.getPackageName());

            Bitmap logoBMP = ShareHelper.loadLogoBitmap(context, brand.brandKey, density);

            if (logoBMP != null) {
                holder.logo.setImageBitmap(logoBMP);
                holder.logo.setVisibility(View.VISIBLE);
                holder.label.setVisibility(View.INVISIBLE);
            } else {
                if (resourceID != 0) {
                    holder.logo.setImageDrawable(ContextCompat.getDrawable(context, resourceID));
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.label.setVisibility(View.INVISIBLE);
                } else {
                    holder.logo.setVisibility(View.INVISIBLE);
                    holder.label.setVisibility(View.VISIBLE);
                }
            }

            setCheckState(holder.checkBox, state);
            // Enabled and indeterminate brands clear any filter and alpha that a recycled view may
            // carry from a disabled brand.
            if ((state == ShareHelper.TriState.enabled) || (state == ShareHelper.TriState.indeterminate)) {
                holder.logo.setColorFilter(null);
                holder.logo.setAlpha(1.f);
                holder.label.setAlpha(1.f);
            } else {
                // disabled brands are shown greyed out
                ColorMatrix cm = new ColorMatrix();
                // Saturation 0 turns the logo greyscale, and with alpha 0.3 on both logo and label
                // the row reads as dimmed.
                cm.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
                holder.logo.setColorFilter(filter);
                holder.logo.setAlpha(.3f);
                holder.label.setAlpha(.3f);
            }
        }
        // Every group after the first shows a top divider; the first hides one a recycled view
        // showed.
        if (groupPosition > 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so the list delivers child clicks.
        return true;
    }

    private class GroupHolder {
        TextView label;
        ImageView logo;
        ImageView expandIndicator;
        IndeterminateCheckBox checkBox;
        RelativeLayout checkContainer;
        View divider;
    }

    private class ChildHolder {
        TextView nameText;
        IndeterminateCheckBox checkBox;
    }

    /**
     * Callback for taps on a group's expand indicator; state is the group's expanded flag from
     * when its view was last bound.
     */
    public interface OnGroupClickListener {
        void onGroupClicked(final int groupPosition, final boolean state);
    }
}
