/*
 * Builds the side menu's rows by pairing each string in items with the icon resource at the same
 * index. Recycled rows are reused, so only their icon and text are set again.
 */
package com.garvonor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvonor.app.TypefaceManager;
import com.garvonor.inter.R;

/**
 * The side menu rows: icon i above item i.
 */
public class LeftMenuArrayAdapter extends ArrayAdapter<String> {

    private final int rowLayout;
    private final String[] items;
    private final int[] icons;

    public LeftMenuArrayAdapter(Context context, int rowLayout, String[] items, int[] icons) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
        this.items = items;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The typeface is applied only when a row is first inflated; a recycled row keeps the one
        // it already has.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
            TypefaceManager.getInstance(getContext()).applyTypeface(convertView);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.left_menu_icon);
        TextView text = (TextView) convertView.findViewById(R.id.left_menu_text);
        // icons must be at least as long as items, because position runs over the items given to
        // the super constructor; a shorter array throws ArrayIndexOutOfBoundsException.
        icon.setImageResource(icons[position]);
        text.setText(items[position]);
        return convertView;
    }
}
