/*
 * Lists the saved boarding alerts from AppPreferences in a swipeable RecyclerView and stops
 * NotificationBoardingService once the last one is removed. onStart empties the list and calls
 * loadBoardingStops, which appends the saved alerts and sorts them by route number. It then moves
 * route codes of the forms digit-plus-N and NR-plus-digit to the end and notifies the adapter.
 * boardingStops is filled in place and never reassigned, and the adapter and observer built in
 * onCreateView work with it.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telnodex.buscaptain.adapters.BoardingNotificationsAdapter;
import com.telnodex.buscaptain.touch.SwipeOnlyCallback;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.shared.NotificationBoardingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationBoardingFragment extends android.support.v4.app.Fragment {
    private List<BoardingNotification> boardingStops = new ArrayList<>();
    private BoardingNotificationsAdapter adapter;
    private Context context;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View rootView;
    private ImageView emptyScreenTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_boarding, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyScreenTip = (ImageView) rootView.findViewById(R.id.empty_screen_tip);

        // context was cached in onCreate, which runs before onCreateView.
        adapter = new BoardingNotificationsAdapter(context, boardingStops);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Runs after an item is removed, for example by a swipe; when that empties the
                // list, the tip is shown and the boarding service is stopped.
                super.onItemRangeRemoved(positionStart, itemCount);
                if (boardingStops.isEmpty()) {
                    emptyScreenTip.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(getActivity(), NotificationBoardingService.class);
                    getActivity().stopService(intent); //stop service if there are no notifications
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Swipe gestures reach the adapter through SwipeOnlyCallback, attached by an
        // ItemTouchHelper.
        SwipeOnlyCallback swipeCallback = new SwipeOnlyCallback(adapter);
        android.support.v7.widget.helper.ItemTouchHelper touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        return rootView;
    }

    public void loadBoardingStops() {
        // Appends rather than replaces, so callers must clear boardingStops first, as onStart
        // does.
        boardingStops.addAll(AppPreferences.getInstance().getBoardingNotifications());

        // The early return skips notifyDataSetChanged; onStart has already notified the adapter
        // after clearing.
        if (boardingStops.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            emptyScreenTip.setVisibility(View.VISIBLE);
            return;
        } else {
            //sort stops by route number, numerically when neither contains a letter
            Collections.sort(boardingStops, new Comparator() {
                public int compareRouteNumbers(BoardingNotification left, BoardingNotification right) {
                    // A route counts as lettered if any character is a letter. For example, "10"
                    // and "2" compare as numbers, giving 2 then 10, while "10e" and "2" compare as
                    // text ignoring case, giving "10e" first because '1' sorts before '2'.
                    boolean isLeftContainLetter = left.getRouteNumber().matches(".*[a-zA-Z].*"),
                            isRightContainLetter = right.getRouteNumber().matches(".*[a-zA-Z].*");

                    if (!isLeftContainLetter && !isRightContainLetter) {
                        int leftRouteNum = Integer.parseInt(left.getRouteNumber()),
                                rightRouteNum = Integer.parseInt(right.getRouteNumber());

                        return Integer.compare(leftRouteNum, rightRouteNum);
                    } else {
                        return left.getRouteNumber().compareToIgnoreCase(right.getRouteNumber());
                    }
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareRouteNumbers((BoardingNotification) lhs, (BoardingNotification) rhs);
                }
            });
        }

        //move routes such as 1N and NR1 to the bottom
        List<BoardingNotification> movedToEnd = new ArrayList<>();

        for(BoardingNotification notification: boardingStops) {
            String routeCode = notification.routeNumber.toLowerCase();
            // After lowercasing, matches exactly one digit followed by n, or nr followed by
            // exactly one digit; "12n" and "nr12" do not match.
            boolean containsNx = routeCode.matches("^(\\d{1}[n]{1})$"),
                    containsNrx = routeCode.matches("^(nr\\d{1})$");

            if (containsNx) {
                movedToEnd.add(notification);
            } else if (containsNrx) {
                movedToEnd.add(notification);
            }
        }

        // Removing and appending in sorted order keeps the moved routes sorted among themselves at
        // the end.
        for(BoardingNotification notification: movedToEnd) {
            boardingStops.remove(notification);
            boardingStops.add(notification);
        }


        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        emptyScreenTip.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared and notified before reloading, so each start does not duplicate the alerts that
        // loadBoardingStops appends.
        boardingStops.clear();
        adapter.notifyDataSetChanged();
        loadBoardingStops();
    }
}
