/*
 * Lists saved entries by their title strings, one text row each, reusing recycled rows through a
 * holder kept in the view tag.
 */
package com.dalsatra.nixpaint.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalsatra.nixpaint.R;

import java.util.List;

public class SavedEntryAdapter
        extends ArrayAdapter<String> {

    private Context context;

    public SavedEntryAdapter(Context context, int id, List<String> entries) {
        super(context, id, entries);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SavedEntryHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The row is inflated without a parent, so the list does not apply the layout
            // parameters declared on the layout's root.
            convertView = vi.inflate(R.layout.swatch_browser_row, null);

            holder = new SavedEntryHolder();

            holder.titleView = convertView.findViewById(R.id.saved_entry_title);

            convertView.setTag(holder);

        } else {
            holder = (SavedEntryHolder) convertView.getTag();
        }

        String title = getItem(position);

        // The text is set on every bind, so a recycled row never shows a previous title.
        holder.titleView.setText(title);

        return convertView;
    }

    private class SavedEntryHolder {
        TextView titleView;
    }
}
