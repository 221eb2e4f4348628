package com.telnodex.buscaptain;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telnodex.buscaptain.adapters.DefaultViewAdapter;
import com.telnodex.buscaptain.prefs.AppPreferences;

/**
 * The fragment for the DEFAULT VIEWS option.
 * Allows the user to control the default app start view, home view and favourites view.
 */

public class DefaultViewsFragment extends android.support.v4.app.Fragment {

    // To show the list of choices of default views.
    private Context context;
    private DefaultViewAdapter adapter;

    public DefaultViewsFragment() {
    }

    public static DefaultViewsFragment newInstance() {
        return new DefaultViewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_views, container, false);

        ListView defaultViewListView = (ListView) view.findViewById(R.id.default_views_list);
        // context must already be set by the onCreate(Bundle) override; the adapter receives it as is.
        adapter = new DefaultViewAdapter(context);
        defaultViewListView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
        defaultViewListView.setAdapter(adapter);
        defaultViewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Update the user preferred default views immediately
                switch (position) {
                    case 1:
                        AppPreferences.getInstance().setDefaultStartView(0);
                        break;
                    case 2:
                        AppPreferences.getInstance().setDefaultStartView(1);
                        break;
                    case 5:
                        AppPreferences.getInstance().setDefaultHomeView(0);
                        break;
                    case 6:
                        AppPreferences.getInstance().setDefaultHomeView(1);
                        break;
                    case 8:
                        AppPreferences.getInstance().setDefaultFavouritesView(0);
                        break;
                    case 9:
                        AppPreferences.getInstance().setDefaultFavouritesView(1);
                        break;
                }
                // Update UI to show the currently selected default views for each option
                adapter.notifyDataSetChanged();
            }
        });
        // Update UI for the first time
        adapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.title_default_views));
        context = getContext();
    }
}
