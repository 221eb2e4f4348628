/*
 * Builds a fixed list of eleven rows for choosing default views, where the position alone decides
 * what each row shows; no data list backs it. Rows 0, 3, 4, 7 and 10 are gray headers or spacers
 * and are disabled by isEnabled. The other rows are options in three groups: start view (rows 1
 * and 2), home view (rows 5 and 6) and favourites view (rows 8 and 9). An option shows the tick
 * icon when its group's AppPreferences value equals that row's option number, 0 or 1. getItem
 * returns null and getItemId returns 0, so callers must work from the position.
 */
package com.telnodex.buscaptain.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;

public class DefaultViewAdapter extends BaseAdapter {

    private Context context;

    public DefaultViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the cases 0 to 10 in getView and the disabled positions in isEnabled.
        return 11;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_default_view_row, parent, false);

        // Reset to white on every bind because recycled header rows were set to gray.
        convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        ImageView icon = (ImageView) convertView.findViewById(R.id.display_icon);
        // Hidden by default; only header rows 4 and 7 show an icon.
        icon.setVisibility(View.GONE);
        TextView itemName = (TextView) convertView.findViewById(R.id.itemName);
        ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
        Integer themeId = AppPreferences.getInstance().getColorNum();
        // The drawable name has no underscore before the theme number, e.g. theme 2 gives
        // "selected_tick_icon2".
        int res = context.getResources().getIdentifier("selected_tick_icon" + themeId.toString(), "drawable", context.getPackageName());
        selectedIcon.setBackgroundResource(res);
        // Hidden by default; only the option that matches the stored preference shows it.
        selectedIcon.setVisibility(View.INVISIBLE);

        switch (position) {
            case 1:
                itemName.setText(R.string.set_default_item_home);
                // Start view 0 is home and 1 is favourites.
                if (AppPreferences.getInstance().getDefaultStartView() == 0) selectedIcon.setVisibility(View.VISIBLE);
                break;

            case 2:
                itemName.setText(R.string.set_default_item_favourites);
                if (AppPreferences.getInstance().getDefaultStartView() == 1) selectedIcon.setVisibility(View.VISIBLE);
                break;

            case 0:
                String launchText = "When launching the app\nShow selected view when the app is launched.";//set the first text
                // launchDetailStart is where the second line starts. Text before it, including the newline, is
                // bold. The rest is shown at 80% size.
                int launchDetailStart = launchText.lastIndexOf("Show");
                SpannableString ss = new SpannableString(launchText);
                // Here launchDetailStart is 23, so characters 0 to 22, "When launching the app"
                // and the newline, are bold.
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, launchDetailStart, 0);
                ss.setSpan(new RelativeSizeSpan(0.8f), launchDetailStart, launchText.length(), 0);
                itemName.setText(ss);
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                break;

            case 3:
                String sectionText = "When choosing a section\nShow selected view when the section is chosen.";//set the first text
                // Same scheme as row 0: "Show" starts at 24, so the first 24 characters are bold
                // and the rest are 80% size.
                int sectionDetailStart = sectionText.lastIndexOf("Show");
                SpannableString ss2 = new SpannableString(sectionText);
                ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, sectionDetailStart, 0);
                ss2.setSpan(new RelativeSizeSpan(0.8f), sectionDetailStart, sectionText.length(), 0);
                itemName.setText(ss2);
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                break;

            case 4:
                // Header for the home group, which reuses the home string with the bus arrival
                // icon.
                itemName.setText(R.string.set_default_item_home);
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundResource(R.drawable.bus_arrival_nav_icon);
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                break;

            case 5:
                itemName.setText(R.string.set_default_item_bus_arrivals);
                // Home view 0 is bus arrivals and 1 is the map.
                if (AppPreferences.getInstance().getDefaultHomeView() == 0) selectedIcon.setVisibility(View.VISIBLE);
                break;

            case 6:
                itemName.setText(R.string.set_default_item_map);
                if (AppPreferences.getInstance().getDefaultHomeView() == 1) selectedIcon.setVisibility(View.VISIBLE);
                break;

            case 7:
                itemName.setText(R.string.set_default_item_favourites);
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundResource(R.drawable.nav_favourites_on);
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                break;

            case 8:
                itemName.setText(R.string.set_default_item_favourites_bus);
                // Favourites view 0 is buses and 1 is bus stops.
                if (AppPreferences.getInstance().getDefaultFavouritesView() == 0) selectedIcon.setVisibility(View.VISIBLE);
                break;

            case 9:
                itemName.setText(R.string.set_default_item_favourites_bus_stop);
                if (AppPreferences.getInstance().getDefaultFavouritesView() == 1) selectedIcon.setVisibility(View.VISIBLE);
                break;

            case 10:
                // Empty gray row that closes the list.
                itemName.setText("");
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                break;
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // These are the gray header and spacer rows, so they cannot be selected.
        if (position == 0 || position == 3 || position == 4 || position == 7 || position == 10) {
            return false;
        }
        // BaseAdapter returns true here, so all the option rows are enabled.
        return super.isEnabled(position);
    }
}
