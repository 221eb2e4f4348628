/*
 * Builds a fixed settings menu of 13 rows in which each list position always stands for the same
 * row. Positions 0, 2 and 8 are blank spacers and 12 is the company name footer; isEnabled makes
 * these four unclickable. Positions 4 and 5 are switches that read and write AppPreferences
 * directly. The other positions are labelled rows with a next-page arrow, which is hidden for
 * position 7. getItem and getItemId carry no data, so click handling must go by position alone.
 */
package com.telnodex.buscaptain.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;

/**
 * Adapter used by the settings list.
 */
public class SettingsListAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;


    public SettingsListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the positions handled in getView (0 to 12); adding a row means changing this
        // count, isEnabled and the branches in getView together.
        return 13;
    }

    @Override
    public Object getItem(int position) {
        // No item object exists for any row, so callers can only tell rows apart by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Spacer rows and the footer row cannot be clicked or focused.
        if (position == 0 || position == 2 || position == 8 || position == 12) {
            return false;
        } else
            return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();


        View view;

        // A new view is inflated on every call and convertView is never reused.
        if (position == 0 || position == 2 || position == 8) {
            //blank space
            view = inflater.inflate(R.layout.item_settings_row_blank, parent, false);

        } else if (position == 4) {
            //display WAB
            view = inflater.inflate(R.layout.item_settings_row_a, parent, false);
            TextView name = (TextView) view.findViewById(R.id.settingsName);
            Switch viewSwitch = (Switch) view.findViewById(R.id.settingsSwitch);

            final String text = "Display WAB service\n(Wheelchair-Accessible Bus)";
            // The text from the last "(" to the end, which is the line after the newline, is drawn
            // at 80% size.
            final int i1 = text.lastIndexOf("(");
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new RelativeSizeSpan(.8f), i1, text.length(), 0); // set size

            name.setText(ss);

            // The switch is checked before the listener is attached, so setting its initial state
            // does not write the preference back.
            viewSwitch.setChecked(AppPreferences.getInstance().isDisplayWab());
            viewSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Every toggle is written to preferences straight away.
                    AppPreferences.getInstance().setDisplayWab(isChecked);
                }
            });


        } else if (position == 5) {
            //type of bus
            view = inflater.inflate(R.layout.item_settings_row_a, parent, false);
            TextView name = (TextView) view.findViewById(R.id.settingsName);
            Switch viewSwitch = (Switch) view.findViewById(R.id.settingsSwitch);

            final String text = "Display Bus Type\n(Single Deck, Double Deck, Bendy)";
            final int i1 = text.lastIndexOf("(");
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new RelativeSizeSpan(.8f), i1, text.length(), 0); // set size

            name.setText(ss);

            viewSwitch.setChecked(AppPreferences.getInstance().isDisplayBusType());
            viewSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    AppPreferences.getInstance().setDisplayBusType(isChecked);
                }
            });


        } else if (position == 12) {
            //company name
            view = inflater.inflate(R.layout.item_settings_row_company_name, parent, false);

        } else {
            // Used for positions 1, 3, 6, 7, 9, 10 and 11, each of which gets a label in the
            // switch below.
            view = inflater.inflate(R.layout.item_settings_row_b, parent, false);
            TextView name = (TextView) view.findViewById(R.id.settingsName);
            ImageView icon = (ImageView) view.findViewById(R.id.nextPageIcon);

            switch (position) {
                case 1:
                    name.setText("Announcements");
                    icon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    name.setText("Set Default Views");
                    icon.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    name.setText("Themes");
                    icon.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    name.setText("Clear Saved Preferences");
                    // INVISIBLE hides the arrow but keeps its space, so this label lines up with
                    // the rows that show one.
                    icon.setVisibility(View.INVISIBLE);
                    break;
                case 9:
                    name.setText("Tutorial");
                    icon.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    name.setText("Feedback");
                    icon.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    name.setText("Rate this App");
                    icon.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return view;
    }
}
