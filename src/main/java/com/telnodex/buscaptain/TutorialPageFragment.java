/*
 * Shows one tutorial image per page. The page number given to newInstance indexes tutorialPages,
 * and the name found there is resolved at runtime to a drawable of the same name in the app's
 * package.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TutorialPageFragment extends android.support.v4.app.Fragment {

    /**
     * The array order is the page order. An index outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException in onCreateView.
     */
    public static final String[] tutorialPages = {
            "tutorial_bus_arrival",
            "tutorial_bus_route",
            "tutorial_route_planner",
            "tutorial_favourites",
            "tutorial_search",
            "tutorial_arriving_bus_notifications",
            "tutorial_alighting_bus_notifications",
            "tutorial_schedule_notifications",
    };

    public static TutorialPageFragment newInstance(int page) {
        TutorialPageFragment fragment = new TutorialPageFragment();

        Bundle args = new Bundle();
        // The "page" key must match the one read in onCreate.
        args.putInt("page", page);
        fragment.setArguments(args);

        return fragment;
    }

    private int pageIndex;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_tutorial_page, container, false);

        //Load image
        ImageView imageView = (ImageView)rootView.findViewById(R.id.tutorial_image);
        // getIdentifier returns 0 when no drawable has that name, so each entry must match a
        // drawable resource.
        int imageResId = context.getResources().getIdentifier(tutorialPages[pageIndex], "drawable", context.getPackageName());
        imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, imageResId));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the page stored by newInstance. Arguments are kept when the fragment is recreated,
        // so the page is kept too.
        pageIndex = getArguments().getInt("page");
        context = getContext();

    }
}
