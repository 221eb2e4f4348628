/*
 * Hosts the alighting, boarding and scheduled notification screens as three tabs of a
 * FragmentTabHost, with each tab's content placed in the notification_content container. It also
 * shows a short toast when no network is available. onCreate caches the context and sets the
 * activity title, and onCreateView needs that context for the tab host and the network check.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telnodex.buscaptain.shared.NetworkGpsChecker;

public class NotificationsFragment extends android.support.v4.app.Fragment {
    private Context context;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        // The layout's root view must itself be a FragmentTabHost for this cast to succeed.
        android.support.v4.app.FragmentTabHost tabHost=(android.support.v4.app.FragmentTabHost)root;
        // Uses the child fragment manager, so the tab fragments are nested inside this one.
        tabHost.setup(context, getChildFragmentManager(), R.id.notification_content);
        tabHost.addTab(tabHost.newTabSpec("alighting").setIndicator("Alighting", null),
                NotificationAlightingFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("boarding").setIndicator("Boarding", null),
                NotificationBoardingFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("scheduled").setIndicator("Scheduled", null),
                NotificationScheduledFragment.class, null);

        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        ((MainActivity) getActivity()).setTitle(getString(R.string.title_notifications));
    }
}
