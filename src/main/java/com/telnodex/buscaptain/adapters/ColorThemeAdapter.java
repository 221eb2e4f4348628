/*
 * Shows one coloured cell per entry of AppPreferences.colorHexesDark and ticks the cell whose
 * position equals the stored colour number. getCount, getItem and getItemId all index that same
 * array, so a grid position, its item and its id are the same number. getView reuses a recycled
 * cell or inflates item_color_theme, then paints the swatch and picks the tick drawable.
 */
package com.telnodex.buscaptain.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;

/**
 * One cell per theme colour, in the order of AppPreferences.colorHexesDark, because the grid
 * position is stored as COLOR_NUM. The cell of the current colour shows the tick.
 */
public class ColorThemeAdapter extends BaseAdapter {

    private Context context;

    public ColorThemeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return AppPreferences.colorHexesDark.length;
    }

    @Override
    public Object getItem(int position) {
        return AppPreferences.colorHexesDark[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the context to be an Activity.
        if (convertView == null)
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_color_theme, parent, false);

        View swatch = convertView.findViewById(R.id.color_theme_swatch);
        // Color.parseColor throws IllegalArgumentException on a string it can't read, so every
        // entry of colorHexesDark must be a valid colour string.
        swatch.setBackgroundColor(Color.parseColor(AppPreferences.colorHexesDark[position]));

        ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.color_theme_selected_icon);
        Integer themeId = AppPreferences.getInstance().getColorNum();
        // The tick drawable is found by name, "selected_tick_icon" plus the stored colour number,
        // e.g. 3 gives selected_tick_icon3. getIdentifier returns 0 when no such drawable exists.
        // Every cell gets the current colour's tick, not one for its own position.
        int res = context.getResources().getIdentifier("selected_tick_icon" + themeId.toString(), "drawable", context.getPackageName());
        selectedIcon.setBackgroundResource(res);
        // INVISIBLE rather than GONE keeps the icon's space, so ticked and unticked cells lay out
        // alike.
        selectedIcon.setVisibility(position == themeId ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
