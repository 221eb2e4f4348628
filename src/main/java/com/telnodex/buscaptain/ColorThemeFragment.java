package com.telnodex.buscaptain;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telnodex.buscaptain.adapters.ColorThemeAdapter;
import com.telnodex.buscaptain.prefs.AppPreferences;

/**
 * The fragment for the color theme option.
 * Shows the list of colors available for selection to control the color theme of the app.
 */

public class ColorThemeFragment extends android.support.v4.app.Fragment {

    // Other variables
    private Context context;
    private ColorThemeAdapter adapter;

    public ColorThemeFragment() {
    }

    public static ColorThemeFragment newInstance() {
        return new ColorThemeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_color_theme, container, false);

        GridView gridview = (GridView) view.findViewById(R.id.gridview_colortheme);
        // context must already be set by the onCreate(Bundle) override; the adapter receives it as is.
        adapter = new ColorThemeAdapter(context);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is stored directly as the colour number, so grid order must
                // match that numbering. The status bar is recoloured at once and the grid redrawn
                // to show the choice.
                AppPreferences.getInstance().setColorNum(position);
                ((MainActivity) getActivity()).applyStatusBarColor();
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.title_color_theme));
        context = getContext();
    }
}
