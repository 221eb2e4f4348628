/*
 * Shows recent announcements from the Firebase "Announcement" node in a list. onStart calls
 * loadAnnouncements, which reads the last ten entries by key once and keeps those younger than the
 * list TTL in hours. It then reverses them so the highest key comes first and installs a new
 * AnnouncementAdapter on the list. The views bound in onCreateView and the context saved in
 * onCreate are used later inside the Firebase callback, so both must be set before a load
 * completes.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telnodex.buscaptain.adapters.AnnouncementAdapter;
import com.telnodex.buscaptain.model.Announcement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AnnouncementsFragment extends android.support.v4.app.Fragment {

    public static AnnouncementsFragment newInstance() {
        AnnouncementsFragment f = new AnnouncementsFragment();
        return f;
    }

    private TextView emptyView;
    private ListView listView;
    private Context context;
    private ProgressBar progressBar;
    private AnnouncementAdapter adapter;

    public AnnouncementsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_announcements, container, false);

        // Views are kept in fields so the asynchronous callbacks in loadAnnouncements can update
        // them after this method has returned.
        listView = (ListView) v.findViewById(R.id.listView);
        emptyView = (TextView) v.findViewById(R.id.announcement_empty_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        return  v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is cast to MainActivity to set the top-bar title, so this fragment can only be
        // attached to that activity; any other host throws ClassCastException here.
        context = getContext();

        ((MainActivity) context).setTitle("Announcements");
    }

    public void loadAnnouncements() {
        // orderByKey with limitToLast(10) yields the ten highest keys, delivered to the loop below
        // in ascending key order.
        Query announcementQuery = FirebaseDatabase.getInstance().getReference().child("Announcement").orderByKey().limitToLast(10);
        // A single-value listener reads the list once per call and does not update it when new
        // announcements arrive.
        announcementQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<Announcement> announcementList = new ArrayList<Announcement>();
                if(snapshot.hasChildren()) {
                    for (DataSnapshot child : snapshot.getChildren()) {
                        Announcement item = new Announcement(child);

                        Date now = Calendar.getInstance().getTime();
                        // Integer division truncates, so an item 90 minutes old gives 5,400,000
                        // ms, then 5400 s, then 90 min, then 1 hour. It is kept only while this
                        // whole-hour count is below announcement_list_ttl.
                        long diff = (now.getTime() - item.time.getTime()) / 1000 / 60 / 60; // hours since the announcement

                        if(diff < context.getResources().getInteger(R.integer.announcement_list_ttl)) {
                            announcementList.add(item);
                        }
                    }

                    // Turns the ascending key order around so the highest key is at the top of the
                    // list.
                    Collections.reverse(announcementList);

                    // Each load replaces the adapter instead of updating it. When the snapshot has
                    // no children this block is skipped, and the list keeps whatever adapter it
                    // had before.
                    adapter = new AnnouncementAdapter(context, announcementList);
                    listView.setAdapter(adapter);
                }

                // The empty view also shows when the snapshot holds no data at all. A later load
                // with recent items hides it again.
                if(announcementList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read the empty text is shown and the list keeps its current
                // contents.
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Announcements are reloaded, and the adapter rebuilt, every time onStart runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadAnnouncements();
    }
}
