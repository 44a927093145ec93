/*
 * Shows settings Options as rows with a label and a radio button checked from the option's enabled
 * flag. getItem is overridden so it never returns null, which lets getItemId and getView read
 * fields without null checks.
 */
package com.dalsatra.nixpaint.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.util.catalog.Option;

import java.util.ArrayList;

public class SettingsOptionAdapter extends ArrayAdapter<Option> {

    private Context context;

    public SettingsOptionAdapter(Context context, int id, ArrayList<Option> items) {
        super(context, id, items);
        this.context = context;
    }

    @NonNull
    @Override
    public Option getItem(int position) {
        // A null element in the list is replaced by an Option built from the builder's defaults.
        Option opt = super.getItem(position);
        if (opt == null) {
            return new Option.Builder().build();
        }
        return opt;
    }

    @Override
    public long getItemId(int position) {
        // Reports the option's own id rather than its position, so list click callbacks receive
        // that id.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsCellHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating against the parent without attaching lets the row use the layout
            // parameters declared on its root.
            convertView = vi.inflate(R.layout.cell_settings_option_list, parent, false);

            holder = new SettingsCellHolder();

            holder.titleText = convertView.findViewById(R.id.first_line_text);
            holder.radioButton = convertView.findViewById(R.id.item_radio_button);

            convertView.setTag(holder);

        } else {
            holder = (SettingsCellHolder) convertView.getTag();
        }

        Option option = getItem(position);
        holder.titleText.setText(option.label);
        // The checked state is set on every bind, so recycled rows do not keep a previous option's
        // selection.
        holder.radioButton.setChecked(option.enabled);


        return convertView;
    }

    private class SettingsCellHolder {
        TextView titleText;
        AppCompatRadioButton radioButton;
    }
}
