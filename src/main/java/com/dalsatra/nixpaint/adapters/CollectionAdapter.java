/*
 * Renders a list of BrandCollection items as rows showing the collection name and a checkbox
 * ticked from the collection's enabled flag. Rows are recycled through a holder kept in the view
 * tag, and the adapter only displays items, with no click handling of its own.
 */
package com.dalsatra.nixpaint.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.util.BrandCollection;

import java.util.List;

public class CollectionAdapter
        extends ArrayAdapter<BrandCollection> {

    private Context context;

    public CollectionAdapter(Context context, int id, List<BrandCollection> collections) {
        super(context, id, collections);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionCellHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.paint_collection_cell, null);

            holder = new CollectionCellHolder();

            holder.nameText = convertView.findViewById(R.id.collection_name);
            holder.checkBox = convertView.findViewById(R.id.checkBox);
            // The tint does not depend on the item, so it is applied once at inflation and
            // recycled rows keep it.
            ColorStateList csl = ContextCompat.getColorStateList(context, R.color.checkbox_parent_color);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(holder.checkBox, csl);
            convertView.setTag(holder);

        } else {
            holder = (CollectionCellHolder) convertView.getTag();
        }

        BrandCollection collection = getItem(position);

        // For a null item the row keeps its previous text and check state.
        if (collection == null) return convertView;

        holder.nameText.setText(collection.collectionName);
        // The check state is reset on every bind, so a recycled row never shows another
        // collection's tick.
        holder.checkBox.setChecked(collection.enabled);

        return convertView;
    }

    private class CollectionCellHolder {
        TextView nameText;
        IndeterminateCheckBox checkBox;
    }
}
