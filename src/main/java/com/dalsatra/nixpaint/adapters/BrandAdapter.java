/*
 * Renders a list of Brand items, each row showing the brand's logo when one can be found and its
 * name otherwise. getView reuses a recycled row through a holder stored in the view's tag. It then
 * prefers a bitmap from ShareHelper.loadLogoBitmap, falls back to a drawable resource named after
 * the brand key, and shows the text label only when neither exists.
 */
package com.dalsatra.nixpaint.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.util.catalog.Brand;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.List;

public class BrandAdapter
        extends ArrayAdapter<Brand> {

    private Context context;
    /**
     * Screen density, read once at construction and passed to the logo loader for every row.
     */
    private float density;

    public BrandAdapter(Context context, int id, List<Brand> items) {
        super(context, id, items);
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BrandCellHolder holder;

        // A row is inflated only when no recycled one is offered; its child views are looked up
        // once and kept in the holder, so later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.paint_brand_cell, null);
            holder = new BrandCellHolder();
            holder.label = convertView.findViewById(R.id.brand_label);
            holder.logo = convertView.findViewById(R.id.brand_logo);
            convertView.setTag(holder);
        } else {
            holder = (BrandCellHolder) convertView.getTag();
        }

        Brand brand = getItem(position);

        // A null item leaves the row as it was, including whatever a recycled row last showed.
        if (brand == null) return convertView;

        holder.label.setText(brand.brandName);

        // getIdentifier returns 0 when no drawable is named after the brand key, which selects the
        // text-only branch below.
        int resourceID = context.getResources()
                .getIdentifier(
                        brand.brandKey,
                        "drawable",
                        context.getPackageName());

        Bitmap logoBMP = ShareHelper.loadLogoBitmap(context, brand.brandKey, density);

        // Both logo and label visibility are set in every branch, because a recycled row may carry
        // the opposite state from the brand it showed before.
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

        return convertView;
    }

    private class BrandCellHolder {
        TextView label;
        ImageView logo;
    }
}
