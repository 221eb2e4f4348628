/*
 * Hosts the favourites screen as two tabs, buses and bus stops, each a child fragment created by
 * the FragmentTabHost. onCreate sets the title and shows a toast when there is no network. onStart
 * and onStop switch the activity's announcement listening on and off, and the first onResume
 * selects the tab saved as the default view.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;

public class FavouritesFragment extends android.support.v4.app.Fragment {
    private Context context;
    private android.support.v4.app.FragmentTabHost tabHost;
    private boolean firstShow = true;

    public static FavouritesFragment newInstance(){
        FavouritesFragment favouritesFragment = new FavouritesFragment();
        return  favouritesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);

        // The layout's root view is the tab host itself, and setup must run before any tab is
        // added.
        tabHost = (android.support.v4.app.FragmentTabHost) rootView;
        tabHost.setup(context, getChildFragmentManager(), R.id.favourite_content);
        // The order of the tabs sets the indices that getDefaultFavouritesView is matched against:
        // 0 is the bus list and 1 the bus stop list.
        tabHost.addTab(tabHost.newTabSpec("bus").setIndicator("Bus", null),
                BusRouteFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("bus_stop").setIndicator("Bus Stop", null),
                BusStopFragment.class, null);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();

        ((MainActivity) getActivity()).setTitle(getString(R.string.title_favourites));

        // Suggest opening network connection
        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.error_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)context).setAnnouncementListening(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity)context).setAnnouncementListening(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume applies the default, so later resumes keep whichever tab the user
        // picked.
        if (firstShow) {
            firstShow = false;
            tabHost.setCurrentTab(AppPreferences.getInstance().getDefaultFavouritesView());
        }
    }
}
