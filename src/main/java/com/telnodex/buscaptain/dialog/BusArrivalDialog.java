/*
 * Shows the actions for one bus service at one stop: toggling it as a favourite, toggling a
 * boarding notification, scheduling a notification, and opening the route details or the next-bus
 * map. newInstance puts the inputs into the arguments. onCreate reads them back and resolves the
 * full route key, the arrival URL and three limits. onCreateView fills the labels and sets each
 * toggle from AppPreferences. Every button has both listeners: onTouch draws the pressed highlight
 * and turns a release inside the button into performClick, which reaches onClick. The actionReady
 * flag is cleared when onClick starts and set again when the favourite, boarding or schedule
 * branch, or its network or Firebase callback, finishes.
 */
package com.telnodex.buscaptain.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telnodex.buscaptain.BusDetailsFragment;
import com.telnodex.buscaptain.MainActivity;
import com.telnodex.buscaptain.NotificationScheduledItemEditFragment;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.RouteMapFragment2;
import com.telnodex.buscaptain.model.Bus;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.shared.BusArrivalParser;
import com.telnodex.buscaptain.shared.BusStopRequest;
import com.telnodex.buscaptain.shared.NotificationBoardingService;
import com.telnodex.buscaptain.shared.NotificationStore;
import com.telnodex.buscaptain.shared.RequestManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * All six buttons share this one instance as their touch and click listener, so both handlers
 * switch on the view id.
 */
public class BusArrivalDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Stop the dialog was opened for; its routes, stop code, description and road name feed the
     * labels, the favourite key and the arrival request.
     */
    private StopInfo busStop;

    /**
     * Key as passed in; the text before its first hyphen becomes serviceNumber, and the whole key
     * is used to find fullServiceKey and to open the route and map fragments.
     */
    private String serviceKey;

    /**
     * Route key of busStop that starts with serviceKey, or empty when none does; favourites and
     * the Firebase BusRoute lookup use it, and when it is empty both toggles keep the state the
     * layout gives them.
     */
    private String fullServiceKey;

    /**
     * Arrival data passed in; only its first bus is read, to decide whether the next-bus map can
     * open.
     */
    private BusArrivals busArrival;

    private ToggleButton favouriteToggle;

    private ToggleButton notifyArrivingToggle;

    private Button viewRouteButton;

    private Button nextLocationButton;

    private Button closeButton;

    private Button scheduleButton;

    private TextView serviceView;

    private TextView stopDescriptionView;

    private TextView stopCodeView;

    /**
     * Kept in a field rather than in the arguments, so it is set only by newInstance; colours,
     * toasts, the request queue and the service start all go through it.
     */
    private Context context;

    /**
     * Shown in the header and used with the stop code as the key of a boarding notification and in
     * the arrival request.
     */
    private String serviceNumber;

    private RelativeLayout favouriteLayout;

    private RelativeLayout notifyArrivingLayout;

    private RelativeLayout scheduleLayout;

    private RelativeLayout viewRouteLayout;

    private RelativeLayout nextLocationLayout;

    /**
     * False while an action started by onClick is still running; onTouch skips performClick then,
     * so a second tap can't start another request before the first callback returns.
     */
    private boolean actionReady = true;

    /**
     * Format string from the application meta-data, filled with the stop code and then the service
     * number; empty if the meta-data can't be read.
     */
    private String arrivalUrl;

    /**
     * Upper bound on saved favourites; adding is refused once getFavouriteBuses() already holds
     * this many.
     */
    private int favouriteLimit;

    /**
     * Upper bound on saved boarding notifications, checked before any arrival request is sent.
     */
    private int boardingNotificationLimit;

    /**
     * Upper bound on scheduled notifications, compared with the child count under the notification
     * store's reference.
     */
    private int scheduledNotificationLimit;

    /**
     * The key, the stop and the arrival object go into the arguments for onCreate to read back,
     * while the context is set directly on the new instance.
     */
    public static BusArrivalDialog newInstance(Context context, String serviceKey, StopInfo busStop, BusArrivals arrivalObject) {
        BusArrivalDialog dialogFragment = new BusArrivalDialog();

        Bundle args = new Bundle();
        args.putString("serviceKey", serviceKey);
        args.putParcelable("busStop", busStop);
        args.putParcelable("busArrival", arrivalObject);
        dialogFragment.setArguments(args);
        dialogFragment.context = context;
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // busStop must be non-null here, because its routes are walked straight away.
        Bundle args = getArguments();
        serviceKey = args.getString("serviceKey");
        busStop = args.getParcelable("busStop");
        busArrival = args.getParcelable("busArrival");
        // Starts empty so that a stop with no matching route leaves an empty key rather than null,
        // which the isEmpty checks in onCreateView rely on.
        fullServiceKey = "";
        for(Map.Entry<String, Integer> route: busStop.getRoutes().entrySet()) {
            // keep the last route key of the stop that begins with the service key
            if(route.getKey().startsWith(serviceKey)) {
                fullServiceKey = route.getKey();
            }
        }

        ApplicationInfo app;
        try {
            // If the package has no meta-data at all, metaData is null, and the
            // NullPointerException that follows is caught like a missing package, leaving
            // arrivalUrl empty.
            app = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            arrivalUrl = app.metaData.getString("BusArrivalByServiceURL");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            arrivalUrl = "";
        }

        // Limits are read once from integer resources and compared in onClick.
        favouriteLimit = getResources().getInteger(R.integer.favourite_bus_limit);
        boardingNotificationLimit = getResources().getInteger(R.integer.boarding_notification_limit);
        scheduledNotificationLimit = getResources().getInteger(R.integer.scheduled_notification_limit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_item_bus_arrivals, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        serviceView = (TextView) view.findViewById(R.id.dialog_item_bus_arrivals_service);

        // Takes the text before the first hyphen; for example, key "12-1" gives "12". The key must
        // contain a hyphen, because substring needs a non-negative end index.
        int pos = serviceKey.indexOf("-");
        serviceNumber = serviceKey.substring(0, pos);

        serviceView.setText(serviceNumber);

        stopDescriptionView = (TextView) view.findViewById(R.id.dialog_item_bus_arrivals_bus_stop_description);
        stopDescriptionView.setText(busStop.description);
        stopDescriptionView.setTextColor(AppPreferences.getInstance().getDarkColor());

        stopCodeView = (TextView) view.findViewById(R.id.dialog_item_bus_arrivals_bus_stop_code_road_name);
        String fullDesc = busStop.stopCode + "  " + busStop.roadName;
        stopCodeView.setText(fullDesc);

        favouriteLayout = (RelativeLayout) view.findViewById(R.id.toggle_favourite_layout);
        favouriteToggle = (ToggleButton) view.findViewById(R.id.dialog_item_bus_arrivals_toggle_favourite);
        // The toggle shows whether this route is already a favourite; this check runs only when a
        // matching route key was found.
        if(!fullServiceKey.isEmpty()) {
            if(AppPreferences.getInstance().getFavouriteBus(fullServiceKey) != null) {
                favouriteToggle.setChecked(true);
            } else {
                favouriteToggle.setChecked(false);
            }
        }
        // onTouch consumes every event, so clicks reach onClick through the performClick calls in
        // onTouch rather than through the view's own click handling.
        favouriteToggle.setOnTouchListener(this);
        favouriteToggle.setOnClickListener(this);

        notifyArrivingLayout = (RelativeLayout) view.findViewById(R.id.notify_arriving_layout);
        notifyArrivingToggle = (ToggleButton) view.findViewById(R.id.dialog_item_bus_arrivals_toggle_notify_arriving);
        if(!fullServiceKey.isEmpty()) {
            // Boarding notifications are looked up by service number and stop code rather than by
            // fullServiceKey, although this check still runs only when fullServiceKey was found.
            if(AppPreferences.getInstance().getBoardingNotification(serviceNumber, busStop.stopCode) != null) {
                notifyArrivingToggle.setChecked(true);
            } else {
                notifyArrivingToggle.setChecked(false);
            }
        }
        notifyArrivingToggle.setOnTouchListener(this);
        notifyArrivingToggle.setOnClickListener(this);

        scheduleLayout = (RelativeLayout) view.findViewById(R.id.schedule_layout);
        scheduleButton = (Button) view.findViewById(R.id.dialog_item_bus_arrivals_schedule_notification);
        scheduleButton.setOnTouchListener(this);
        scheduleButton.setOnClickListener(this);

        viewRouteLayout = (RelativeLayout) view.findViewById(R.id.view_bus_route_layout);
        viewRouteButton = (Button) view.findViewById(R.id.dialog_item_bus_arrivals_view_bus_route);
        viewRouteButton.setOnTouchListener(this);
        viewRouteButton.setOnClickListener(this);

        nextLocationLayout = (RelativeLayout) view.findViewById(R.id.view_next_bus_location_layout);
        nextLocationButton = (Button) view.findViewById(R.id.dialog_item_bus_arrivals_view_next_bus_location);
        nextLocationButton.setOnTouchListener(this);
        nextLocationButton.setOnClickListener(this);

        closeButton = (Button) view.findViewById(R.id.dialog_item_bus_arrivals_close);
        closeButton.setOnTouchListener(this);
        closeButton.setOnClickListener(this);

        return view;
    }

    /**
     * Set on ACTION_MOVE once the finger leaves the pressed view; a release after that performs no
     * click.
     */
    boolean touchMoved;

    /**
     * Edges of the pressed view in its parent's coordinates, captured on ACTION_DOWN.
     */
    private Rect touchBounds;

    /**
     * Gives press feedback and detects clicks for every button: down tints the row gray, moving
     * outside turns it white again, and up inside clicks. It returns true for every event, which
     * consumes it, so the view's own touch handling never runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMoved = false;
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                // Toggles only tint their row, while the plain buttons are also set pressed so
                // that their own drawable state shows the press.
                switch(v.getId()) {
                    case R.id.dialog_item_bus_arrivals_toggle_favourite:
                        favouriteLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_bus_arrivals_toggle_notify_arriving:
                        notifyArrivingLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_bus_arrivals_schedule_notification:
                        scheduleButton.setPressed(true);
                        scheduleLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_bus_arrivals_view_bus_route:
                        viewRouteButton.setPressed(true);
                        viewRouteLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_bus_arrivals_view_next_bus_location:
                        nextLocationButton.setPressed(true);
                        nextLocationLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_bus_arrivals_close:
                        closeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Touch x and y are relative to the view, so adding its left and top puts them in
                // the parent coordinates of touchBounds. For example, a view spanning 20 to 220
                // with a touch at x 250 tests 270, which is outside, so the press is dropped.
                if (!touchBounds.contains(v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    touchMoved = true;
                    switch(v.getId()) {
                        case R.id.dialog_item_bus_arrivals_toggle_favourite:
                            favouriteLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_bus_arrivals_toggle_notify_arriving:
                            notifyArrivingLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_bus_arrivals_schedule_notification:
                            scheduleButton.setPressed(false);
                            scheduleLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_bus_arrivals_view_bus_route:
                            viewRouteButton.setPressed(false);
                            viewRouteLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_bus_arrivals_view_next_bus_location:
                            nextLocationButton.setPressed(false);
                            nextLocationLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_bus_arrivals_close:
                            closeButton.setBackgroundColor(Color.WHITE);
                            break;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Only a release that never left the view, and that comes while no earlier action
                // is pending, triggers the click; the row is turned white just before it.
                if(!touchMoved && actionReady) {
                    switch (v.getId()) {
                        case R.id.dialog_item_bus_arrivals_toggle_favourite:
                            favouriteLayout.setBackgroundColor(Color.WHITE);
                            // On a ToggleButton, performClick flips the checked state before
                            // calling onClick, so onClick sees the new state.
                            favouriteToggle.performClick();
                            break;
                        case R.id.dialog_item_bus_arrivals_toggle_notify_arriving:
                            notifyArrivingLayout.setBackgroundColor(Color.WHITE);
                            notifyArrivingToggle.performClick();
                            break;
                        case R.id.dialog_item_bus_arrivals_schedule_notification:
                            scheduleLayout.setBackgroundColor(Color.WHITE);
                            scheduleButton.performClick();
                            break;
                        case R.id.dialog_item_bus_arrivals_view_bus_route:
                            viewRouteLayout.setBackgroundColor(Color.WHITE);
                            viewRouteButton.performClick();
                            break;
                        case R.id.dialog_item_bus_arrivals_view_next_bus_location:
                            nextLocationLayout.setBackgroundColor(Color.WHITE);
                            nextLocationButton.performClick();
                            break;
                        case R.id.dialog_item_bus_arrivals_close:
                            closeButton.setBackgroundColor(Color.WHITE);
                            closeButton.performClick();
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Runs the action of the clicked view. The two toggles arrive already flipped and are flipped
     * back when their action is refused. The route, map and close branches dismiss the dialog
     * without setting actionReady again.
     */
    @Override
    public void onClick(final View v) {
        // Cleared before any branch runs; each branch that keeps the dialog open sets it back
        // itself or in its callback.
        actionReady = false;
        switch(v.getId()) {
            case R.id.dialog_item_bus_arrivals_toggle_favourite:
                // Checked means an add: it is allowed while fewer than favouriteLimit favourites
                // exist, and the current count is passed as the last argument.
                if(favouriteToggle.isChecked()) {
                    if(AppPreferences.getInstance().getFavouriteBuses().size() < favouriteLimit) {
                        AppPreferences.getInstance().addFavouriteBus(fullServiceKey, busStop,
                                AppPreferences.getInstance().getFavouriteBuses().size());
                    } else {
                        // At the limit nothing is saved and the toggle is set back, so it keeps
                        // matching AppPreferences.
                        favouriteToggle.setChecked(false);
                        Toast.makeText(context.getApplicationContext(),
                                context.getString(R.string.limit_reached_msg), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Unchecked means a removal, keyed by fullServiceKey just like the add.
                    AppPreferences.getInstance().removeFavouriteBus(fullServiceKey);
                }
                actionReady = true;
                break;
            case R.id.dialog_item_bus_arrivals_toggle_notify_arriving:
                if (notifyArrivingToggle.isChecked()) {
                    // The limit is checked before the request, so a full list causes no network
                    // call.
                    if(AppPreferences.getInstance().getBoardingNotifications().size() < boardingNotificationLimit) {
                        // The stop code fills the first placeholder and the service number the
                        // second; this order must match the meta-data string.
                        String requestUrl = String.format(arrivalUrl, busStop.stopCode, serviceNumber);

                        // The GET goes through the RequestManager queue. The toggle stays checked
                        // and actionReady stays false until one of the two listeners below runs.
                        BusStopRequest request = new BusStopRequest(context, com.android.volley.Request.Method.GET, requestUrl, null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // A null result from the parser is handled the same way as
                                        // a missing timing.
                                        BusArrivals nextBusDetails = BusArrivalParser.parseNextBus(response);
                                        if (nextBusDetails != null) {
                                            String minutesToArrival = nextBusDetails.getStatus();
                                            // A status with any digit in it is read as minutes to
                                            // arrival; apart from that, only "arr" and "-" are
                                            // recognised.
                                            if (nextBusDetails.getStatus().matches(".*\\d.*")) {
                                                // The notification is saved only when the bus is
                                                // more than the minutes_before_boarding_notification
                                                // resource away. For example, with a value of 3,
                                                // status "7" saves it and starts the service, while
                                                // "2" unchecks the toggle and reports the bus as
                                                // arriving.
                                                if (Integer.parseInt(minutesToArrival) >
                                                        context.getResources().getInteger(R.integer.minutes_before_boarding_notification)) {
                                                    // setChecked doesn't fire the click listener, so
                                                    // setting the state here can't re-enter onClick.
                                                    notifyArrivingToggle.setChecked(true);
                                                    // hasArrived is checked after the minutes test has
                                                    // passed, so the toast is shown and the notification
                                                    // is still saved.
                                                    if(nextBusDetails.hasArrived()) {
                                                        Toast.makeText(context,
                                                                context.getResources().getString(R.string.boarding_bus_already_arrived),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                    AppPreferences.getInstance()
                                                            .addBoardingNotification(new BoardingNotification(serviceNumber, busStop));
                                                    // context still holds the activity if the dialog
                                                    // was closed before this answer.
                                                    Intent intent = new Intent(context, NotificationBoardingService.class);
                                                    context.startService(intent);
                                                } else {
                                                    notifyArrivingToggle.setChecked(false);
                                                    Toast.makeText(context,
                                                            context.getResources().getString(R.string.boarding_bus_is_arriving),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else if (minutesToArrival.equalsIgnoreCase("arr")) {
                                                notifyArrivingToggle.setChecked(false);
                                                Toast.makeText(context,
                                                        context.getResources().getString(R.string.boarding_bus_is_arriving),
                                                        Toast.LENGTH_SHORT).show();
                                            } else if (minutesToArrival.equalsIgnoreCase("-")) {
                                                notifyArrivingToggle.setChecked(false);
                                                Toast.makeText(context,
                                                        context.getResources().getString(R.string.boarding_bus_timing_not_available),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            notifyArrivingToggle.setChecked(false);
                                            Toast.makeText(context,
                                                    context.getResources().getString(R.string.boarding_bus_timing_not_available),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        // Reached after every parsed outcome, re-enabling the
                                        // dialog's buttons.
                                        actionReady = true;
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // nothing was saved, so release the toggle and the dialog's buttons
                                        notifyArrivingToggle.setChecked(false);
                                        actionReady = true;
                                    }
                                });
                        RequestManager.getInstance(context).addToRequestQueue(request);
                    } else {
                        // At the limit the toggle is reverted and a toast is shown; actionReady is
                        // restored here because no request was sent.
                        notifyArrivingToggle.setChecked(false);
                        Toast.makeText(context.getApplicationContext(),
                                context.getString(R.string.limit_reached_msg), Toast.LENGTH_SHORT).show();
                        actionReady = true;
                    }
                } else {
                    // Unchecking removes the entry for this service and stop. The service is
                    // stopped only when no boarding notifications remain, so it keeps running
                    // while others exist.
                    AppPreferences.getInstance().removeBoardingNotification(serviceNumber, busStop.stopCode);
                    if(AppPreferences.getInstance().getBoardingNotifications().isEmpty()) {
                        Intent intent = new Intent(getActivity(), NotificationBoardingService.class);
                        getActivity().stopService(intent);
                    }
                    actionReady = true;
                }
                break;
            case R.id.dialog_item_bus_arrivals_schedule_notification:
                // A single read of BusRoute under fullServiceKey. The dialog stays open and
                // actionReady stays false until one of the callbacks below finishes.
                DatabaseReference busRouteRef = FirebaseDatabase.getInstance().getReference().child("BusRoute").child(fullServiceKey);
                busRouteRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()) {
                            BusStop busRoute = new BusStop(dataSnapshot);
                            // When the weekday, Saturday and Sunday times are all "-,-", the user
                            // gets the no-timing toast and no edit screen opens.
                            if (busRoute.weekdayTime.equals("-,-") &&
                                    busRoute.saturdayTime.equals("-,-") &&
                                    busRoute.sundayTime.equals("-,-")) {
                                Toast.makeText(context.getApplicationContext(),
                                        "No timing available for schedule",
                                        Toast.LENGTH_SHORT).show();
                                actionReady = true;
                            } else {
                                // A second single read, counting the saved scheduled notifications
                                // before another one is allowed.
                                NotificationStore.getInstance().notificationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        boolean showEditFragment;

                                        if (dataSnapshot.hasChildren()) {
                                            // The edit screen opens only while the count is below
                                            // scheduledNotificationLimit. For example, with a
                                            // limit of 5, four children allow it and five show the
                                            // limit toast. A node with no children always allows
                                            // it.
                                            showEditFragment = dataSnapshot.getChildrenCount() < scheduledNotificationLimit;
                                        } else {
                                            showEditFragment = true;
                                        }

                                        if(showEditFragment) {
                                            // The dialog is dismissed, then the edit fragment is
                                            // opened with fullServiceKey and a null second
                                            // argument.
                                            dismiss();
                                            ((MainActivity) getActivity()).showFragment(
                                                    NotificationScheduledItemEditFragment.newInstance(fullServiceKey, null),
                                                    true);
                                        } else {
                                            Toast.makeText(context.getApplicationContext(),
                                                    context.getString(R.string.limit_reached_msg), Toast.LENGTH_SHORT).show();
                                        }
                                        actionReady = true;
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        actionReady = true;
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(context.getApplicationContext(),
                                    "Unable to get bus service information",
                                    Toast.LENGTH_SHORT).show();
                            actionReady = true;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(context.getApplicationContext(),
                                "Unable to get bus service information",
                                Toast.LENGTH_SHORT).show();
                        actionReady = true;
                    }
                });

                break;
            case R.id.dialog_item_bus_arrivals_view_bus_route:
                // Dismissed first, then the route details open with serviceKey and this stop's
                // code.
                dismiss();
                ((MainActivity) getActivity()).showFragment(
                        BusDetailsFragment.newInstance(serviceKey, busStop.stopCode), true);
                break;
            case R.id.dialog_item_bus_arrivals_view_next_bus_location:
                // The dialog is dismissed before the check, so if no map opens, the toast appears
                // with the dialog already gone.
                dismiss();
                boolean locationFound = false;
                // Only the first bus in the arrival data is considered.
                if(!busArrival.buses.isEmpty()) {
                    Bus nextBus = busArrival.buses.get(0);
                    // The map opens only when that bus has a non-zero latitude and a position of
                    // 0; every other case falls through to the toast.
                    if (nextBus.latitude != 0 && nextBus.position == 0) {
                        ((MainActivity) getActivity()).showFragment(
                                RouteMapFragment2.newInstance(busStop, serviceKey), true);
                        locationFound = true;
                    }
                }
                if(!locationFound) {
                    Toast.makeText(context, "Bus location not available yet.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.dialog_item_bus_arrivals_close:
                dismiss();
                break;
        }
    }
}
