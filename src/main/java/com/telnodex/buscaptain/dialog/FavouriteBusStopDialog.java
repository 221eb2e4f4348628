/*
 * Shows a dialog of actions for one saved favourite bus stop: open its arrivals, edit the
 * favourite, or close. newInstance puts the stop code in the arguments and keeps the caller's
 * context. onCreate looks the stop up in AppPreferences, and onCreateView fills the labels and
 * routes all three buttons to this object. onTouch handles each gesture itself and calls
 * performClick on a clean release, which reaches onClick. Each action there dismisses the dialog.
 */
package com.telnodex.buscaptain.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnodex.buscaptain.BusArrivalsFragment;
import com.telnodex.buscaptain.FavouriteItemEditFragment;
import com.telnodex.buscaptain.MainActivity;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.FavouriteBusStop;

/**
 * Serves as both touch and click listener for its three buttons. Clicks reach onClick only through
 * the performClick calls in onTouch.
 */
public class FavouriteBusStopDialog extends DialogFragment implements OnClickListener, OnTouchListener {

    /**
     * Set only in newInstance. onClick casts it to MainActivity and onTouch reads colours from it.
     */
    private Context context;

    /**
     * Must be found for the stop code, since onCreateView reads its stop right away.
     */
    private FavouriteBusStop favouriteBusStop;

    private TextView descriptionText;
    private TextView codeRoadNameText;

    private Button viewBusArrivalsButton;
    private RelativeLayout viewBusArrivalsLayout;
    private Button editButton;
    private Button closeButton;
    private RelativeLayout editLayout;

    /**
     * Cleared on touch-down and set when a move leaves touchBounds. It is never cleared by moving
     * back, so that release does nothing.
     */
    boolean touchCancelled;
    /**
     * The touched view's box in its parent's coordinates, taken on touch-down.
     */
    private Rect touchBounds;

    /**
     * The stop code is stored under "busStopCode", the key onCreate reads back.
     */
    public static FavouriteBusStopDialog newInstance(Context context, String busStopCode) {
        FavouriteBusStopDialog frag = new FavouriteBusStopDialog();
        Bundle args = new Bundle();
        args.putString("busStopCode", busStopCode);
        frag.setArguments(args);
        frag.context = context;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Looked up by the code from newInstance. A code with no stored favourite fails later,
        // when onCreateView reads its stop.
        favouriteBusStop = AppPreferences.getInstance().getFavouriteBusStop(bundle.getString("busStopCode"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_item_favourite_bus_stop, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        descriptionText = (TextView)view.findViewById(R.id.dialog_item_favourite_bus_bus_stop_description);
        descriptionText.setText(favouriteBusStop.stop.description);
        descriptionText.setTextColor(AppPreferences.getInstance().getDarkColor());

        codeRoadNameText = (TextView)view.findViewById(R.id.dialog_item_favourite_bus_bus_stop_code_road_name);
        // Two spaces separate code and road. For example, code 01012 on Main St shows "01012  Main
        // St".
        String codeRoadName = favouriteBusStop.stop.stopCode + "  " + favouriteBusStop.stop.roadName;
        codeRoadNameText.setText(codeRoadName);

        viewBusArrivalsLayout = (RelativeLayout)view.findViewById(R.id.view_bus_arrivals_layout);
        viewBusArrivalsButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_stop_view_bus_arrivals);
        // Each button gets both listeners. onTouch consumes the gesture and reaches onClick
        // through performClick.
        viewBusArrivalsButton.setOnTouchListener(this);
        viewBusArrivalsButton.setOnClickListener(this);

        editLayout = (RelativeLayout)view.findViewById(R.id.edit_layout);
        editButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_stop_edit);
        editButton.setOnTouchListener(this);
        editButton.setOnClickListener(this);
        closeButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_stop_close);
        closeButton.setOnTouchListener(this);
        closeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            // Dismisses, then opens the arrivals screen for this stop's code with false as the
            // second argument.
            case R.id.dialog_item_favourite_bus_stop_view_bus_arrivals:
                dismiss();
                ((MainActivity)context).showFragment(BusArrivalsFragment.newInstance(favouriteBusStop.stop.stopCode, false), true);
                break;
            case R.id.dialog_item_favourite_bus_stop_edit:
                dismiss();
                ((MainActivity)context).showFragment(FavouriteItemEditFragment.newInstance(favouriteBusStop.stop),true);
                break;
            case R.id.dialog_item_favourite_bus_stop_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int viewId;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchCancelled = false;
                // Bounds are in parent coordinates, for example left 20, top 100, right 220,
                // bottom 148.
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                viewId = v.getId();
                switch (viewId) {
                    case R.id.dialog_item_favourite_bus_stop_view_bus_arrivals:
                        viewBusArrivalsButton.setPressed(true);
                        viewBusArrivalsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_favourite_bus_stop_edit:
                        editButton.setPressed(true);
                        editLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_favourite_bus_stop_close:
                        closeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    default:
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Event positions are relative to the view, so adding its left and top matches the
                // box. For example, x 210 on the button above checks 230 and leaves the box.
                if (touchBounds.contains(v.getLeft()+ (int) event.getX(), v.getTop()+(int)event.getY()) == false) {
                    touchCancelled = true;

                    viewId = v.getId();
                    switch (viewId) {
                        case R.id.dialog_item_favourite_bus_stop_view_bus_arrivals :
                            viewBusArrivalsButton.setPressed(false);
                            viewBusArrivalsLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_favourite_bus_stop_edit:
                            editButton.setPressed(false);
                            editLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_favourite_bus_stop_close:
                            closeButton.setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only touchCancelled gates the action here, so every clean release acts.
                if (touchCancelled == false) {
                    viewId = v.getId();
                    switch (viewId) {
                        case R.id.dialog_item_favourite_bus_stop_view_bus_arrivals:
                            viewBusArrivalsLayout.setBackgroundColor(Color.WHITE);
                            viewBusArrivalsButton.performClick();
                            break;
                        case R.id.dialog_item_favourite_bus_stop_edit:
                            editLayout.setBackgroundColor(Color.WHITE);
                            editButton.performClick();
                            break;
                        case R.id.dialog_item_favourite_bus_stop_close:
                            closeButton.setBackgroundColor(Color.WHITE);
                            closeButton.performClick();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Consumes every event, so the button's own touch handling never runs.
        return true;
    }
}
