/*
 * Shows a dialog of actions for one saved favourite bus service at a stop: open the next bus's
 * live location, open the route, switch an arrival alert on or off, schedule a timed alert, edit
 * the favourite, or close. newInstance puts the route key and arrival data in the arguments and
 * keeps the caller's context. onCreate resolves them along with a URL template and two limits, and
 * onCreateView fills the labels and wires every button to this object. onTouch owns each button's
 * gesture and, on a clean release, calls performClick, which lands in onClick. onClick lowers
 * clickEnabled first, and the network and database callbacks raise it again, so no release starts
 * a second action while a request is out.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telnodex.buscaptain.BusDetailsFragment;
import com.telnodex.buscaptain.FavouriteItemEditFragment;
import com.telnodex.buscaptain.MainActivity;
import com.telnodex.buscaptain.NotificationScheduledItemEditFragment;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.RouteMapFragment2;
import com.telnodex.buscaptain.model.Bus;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.prefs.model.FavouriteBus;
import com.telnodex.buscaptain.shared.BusArrivalParser;
import com.telnodex.buscaptain.shared.BusStopRequest;
import com.telnodex.buscaptain.shared.NotificationBoardingService;
import com.telnodex.buscaptain.shared.NotificationStore;
import com.telnodex.buscaptain.shared.RequestManager;

import org.json.JSONObject;

import java.util.List;

/**
 * Acts as both touch and click listener for all six buttons, so every gesture passes through
 * onTouch before any action in onClick runs.
 */
public class FavouriteBusDialog extends DialogFragment implements OnClickListener, OnTouchListener {

    /**
     * Set only in newInstance. It is used for toasts, colours, resources and starting the boarding
     * service, and the edit action casts it to MainActivity.
     */
    private Context context;

    /**
     * Looked up in AppPreferences by route key. onCreateView and every action read its service and
     * stop, so the lookup must find an entry.
     */
    private FavouriteBus favouriteBus;

    /**
     * Arrival data from the caller. It may be null, which the location action treats as having no
     * bus position to show.
     */
    private BusArrivals busArrival;

    private TextView serviceText;
    private TextView stopDescriptionText;
    private TextView stopCodeRoadNameText;

    private RelativeLayout notifyArrivingLayout;
    private ToggleButton notifyArrivingToggle;
    private Button scheduleButton;
    private RelativeLayout scheduleLayout;
    private Button viewBusRouteButton;
    private RelativeLayout viewBusRouteLayout;
    private Button viewNextBusLocationButton;
    private RelativeLayout viewNextBusLocationLayout;

    private Button editButton;
    private Button closeButton;

    private RelativeLayout editLayout;

    /**
     * Cleared on touch-down and set once the finger leaves touchBounds during a move. Moving back
     * inside does not clear it, so that gesture never clicks.
     */
    boolean touchCancelled;
    /**
     * Box of the touched view in its parent's coordinates, taken on touch-down and checked on each
     * move.
     */
    private Rect touchBounds;

    /**
     * Checked on each release. onClick lowers it before any action and callbacks raise it when
     * their work ends, so a second tap can't queue another request or database read while one is
     * pending.
     */
    private boolean clickEnabled = true;

    /**
     * Highest number of stored boarding alerts. The toggle refuses a new one once the stored count
     * reaches it.
     */
    private int boardingNotificationLimit;
    /**
     * Highest number of scheduled notifications, compared against the child count under the shared
     * notification reference.
     */
    private int scheduledNotificationLimit;

    /**
     * Format template read from the manifest meta-data and filled with stop code, then service
     * name, to build the arrival request. It stays empty when the lookup fails.
     */
    public String busArrivalUrl;

    /**
     * Stores the route key and arrivals under the keys that onCreate reads back. The context goes
     * straight into a field, not into the Bundle.
     */
    public static FavouriteBusDialog newInstance(Context context, String busRouteKey, BusArrivals busArrival) {
        FavouriteBusDialog frag = new FavouriteBusDialog();
        Bundle args = new Bundle();
        args.putString("ARG_BUS_ROUTE_KEY", busRouteKey);
        args.putParcelable("ARG_BUS_ARRIVAL", busArrival);
        frag.setArguments(args);
        frag.context = context;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ai.metaData is null when the manifest has no meta-data, so getString can throw
        // NullPointerException as well as NameNotFoundException. Both fall back to an empty
        // template.
        try {
            ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            busArrivalUrl = bundle.getString("BusArrivalByServiceURL");
        } catch(PackageManager.NameNotFoundException | NullPointerException e) {
            busArrivalUrl = "";
        }

        Bundle bundle = getArguments();
        // The favourite is fetched fresh from preferences by key, while the arrivals come back
        // from the parcel exactly as the caller passed them.
        favouriteBus = AppPreferences.getInstance().getFavouriteBus(bundle.getString("ARG_BUS_ROUTE_KEY"));
        busArrival = bundle.getParcelable("ARG_BUS_ARRIVAL");

        // Both limits are read once here, so every later check in onClick compares against the
        // same fixed values.
        boardingNotificationLimit = getResources().getInteger(R.integer.boarding_notification_limit);
        scheduledNotificationLimit = getResources().getInteger(R.integer.scheduled_notification_limit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_item_favourite_bus, container, false);

        // Drops the title bar. The feature must be requested before the dialog sets its content,
        // which happens after this method returns the view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        serviceText = (TextView)view.findViewById(R.id.dialog_item_favourite_bus_service);
        serviceText.setText(favouriteBus.service.serviceName);

        stopDescriptionText = (TextView)view.findViewById(R.id.dialog_item_favourite_bus_stop_description);
        stopDescriptionText.setText(favouriteBus.service.stopDescription);
        stopDescriptionText.setTextColor(AppPreferences.getInstance().getDarkColor());

        stopCodeRoadNameText = (TextView)view.findViewById(R.id.dialog_item_favourite_bus_stop_code_road_name);
        // Two spaces separate code and road. For example, stop code 01012 on road Main St shows
        // "01012  Main St".
        String codeRoadName = favouriteBus.service.stopCode + "  " + favouriteBus.service.stopRoad;
        stopCodeRoadNameText.setText(codeRoadName);

        notifyArrivingLayout = (RelativeLayout)view.findViewById(R.id.notify_arriving_layout);
        notifyArrivingToggle = (ToggleButton)view.findViewById(R.id.dialog_item_favourite_bus_toggle_notify_arriving);
        // set initial state of toggle button bases on store
        BoardingNotification boardingNotification = AppPreferences.getInstance().getBoardingNotification(favouriteBus.service.serviceName, favouriteBus.stop.stopCode);
        // Checked only when an alert is stored for this service name and stop code, so the toggle
        // shows the saved state each time the dialog opens.
        if (boardingNotification != null) {
            notifyArrivingToggle.setChecked(true);
        } else {
            notifyArrivingToggle.setChecked(false);
        }
        // Each button gets both listeners: onTouch consumes the raw gesture and calls
        // performClick, which is what reaches onClick.
        notifyArrivingToggle.setOnTouchListener(this);
        notifyArrivingToggle.setOnClickListener(this);
        scheduleLayout = (RelativeLayout)view.findViewById(R.id.schedule_layout);
        scheduleButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_schedule_notification);
        scheduleButton.setOnTouchListener(this);
        scheduleButton.setOnClickListener(this);

        viewBusRouteLayout = (RelativeLayout)view.findViewById(R.id.view_bus_route_layout);
        viewBusRouteButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_view_bus_route);
        viewBusRouteButton.setOnTouchListener(this);
        viewBusRouteButton.setOnClickListener(this);

        viewNextBusLocationLayout = (RelativeLayout)view.findViewById(R.id.view_next_bus_location_layout);
        viewNextBusLocationButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_view_next_bus_location);
        viewNextBusLocationButton.setOnTouchListener(this);
        viewNextBusLocationButton.setOnClickListener(this);

        editLayout = (RelativeLayout)view.findViewById(R.id.edit_layout);
        editButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_edit);
        editButton.setOnTouchListener(this);
        editButton.setOnClickListener(this);
        closeButton = (Button)view.findViewById(R.id.dialog_item_favourite_bus_close);
        closeButton.setOnTouchListener(this);
        closeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Lowered before the switch. Branches that keep the dialog open raise it again when their
        // work, or their callback, ends. Branches that dismiss leave it down.
        clickEnabled = false;
        int viewId = view.getId();
        switch (viewId) {
            case R.id.dialog_item_favourite_bus_view_next_bus_location:
                dismiss();

                boolean shown = false;
                // The location screen opens only when the list is non-empty and its first bus has
                // a non-zero latitude and position 0. Every other case, including null arrivals,
                // ends in the toast.
                if (busArrival != null && busArrival.buses.isEmpty() == false) {
                    Bus firstBus = busArrival.buses.get(0);
                    if (firstBus.latitude != 0.0 && firstBus.position == 0) {
                        // Joins name and direction with a dash; for example, service 10 in
                        // direction 1 gives "10-1". The route action below builds its key the same
                        // way.
                        String serviceKey = favouriteBus.service.serviceName + "-" + favouriteBus.service.direction;
                        ((MainActivity) getActivity()).showFragment(RouteMapFragment2.newInstance(favouriteBus.stop, serviceKey), true);
                        shown = true;
                    }
                }

                if (shown == false) {
                    Toast.makeText(context, "Bus location not available yet.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.dialog_item_favourite_bus_view_bus_route :
                dismiss();
                // Same name-dash-direction key as above, passed with this favourite's stop code to
                // the route details screen.
                String busRouteKey = favouriteBus.service.serviceName + "-" + favouriteBus.service.direction;
                ((MainActivity)getActivity()).showFragment(BusDetailsFragment.newInstance(busRouteKey, favouriteBus.stop.stopCode),true);
                break;
            // A ToggleButton flips its checked state inside performClick before this listener
            // runs, so isChecked() here is the state the user just chose.
            case R.id.dialog_item_favourite_bus_toggle_notify_arriving:
                // checked: start boarding notification, unchecked: stop it
                if (notifyArrivingToggle.isChecked()) {
                    List<BoardingNotification> notifications = AppPreferences.getInstance().getBoardingNotifications();

                    // Full once the stored count reaches the limit. For example, with a limit of 3
                    // and 3 stored, the toggle goes back off and no request is sent.
                    if (notifications.size() >= boardingNotificationLimit) {
                        notifyArrivingToggle.setChecked(false);
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.limit_reached_msg), Toast.LENGTH_SHORT).show();
                        clickEnabled = true;
                    } else {
                        // Fills the template's two slots in order: stop code first, then service
                        // name.
                        String url = String.format(busArrivalUrl, favouriteBus.stop.stopCode, favouriteBus.service.serviceName);

                        BusStopRequest busStopRequest = new BusStopRequest(context, Request.Method.GET, url, null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        //parse data to get initial timing of boarding bus service
                                        BusArrivals nextBusDetails = BusArrivalParser.parseNextBus(response);

                                        // A null parse means no next-bus data could be read. That
                                        // case is handled at the end like an unavailable timing.
                                        if (nextBusDetails != null) {
                                            String nextBusTiming = nextBusDetails.getStatus();
                                            // A status holding any digit is parsed as a minute
                                            // count. Otherwise the text statuses "arr" and "-" are
                                            // handled below.
                                            if (nextBusDetails.getStatus().matches(".*\\d.*") == true) {
                                                // if time > threshold, update notification
                                                int mins = Integer.parseInt(nextBusTiming);
                                                int minThreshold = context.getResources().getInteger(R.integer.minutes_before_boarding_notification);
                                                // Only a bus further off than the threshold gets an
                                                // alert. For example, with a threshold of 3, a
                                                // status of 7 stores the alert, while 3 or less
                                                // turns the toggle off and shows the arriving
                                                // message.
                                                if (mins > minThreshold) {
                                                    notifyArrivingToggle.setChecked(true);
                                                    if (nextBusDetails.hasArrived() == true) {
                                                        Toast.makeText(context, context.getResources().getString(R.string.boarding_bus_already_arrived), Toast.LENGTH_LONG).show();
                                                    }
                                                    // Keyed by service name and this stop. The initial
                                                    // toggle state and the removal branch look alerts up
                                                    // by the same service name and stop code.
                                                    AppPreferences.getInstance().addBoardingNotification(new BoardingNotification(favouriteBus.service.serviceName, favouriteBus.stop));

                                                    //start service if haven't
                                                    // context still holds the activity if the dialog
                                                    // was closed before this answer.
                                                    Intent boardingNotificationServiceIntent = new Intent(context, NotificationBoardingService.class);
                                                    // Calling startService on a running service delivers
                                                    // another start request to it rather than creating a
                                                    // second instance, so this runs for each new alert.
                                                    context.startService(boardingNotificationServiceIntent);
                                                } else {
                                                    notifyArrivingToggle.setChecked(false);
                                                    Toast.makeText(context, context.getResources().getString(R.string.boarding_bus_is_arriving), Toast.LENGTH_SHORT).show();
                                                }
                                            } else if (nextBusTiming.equalsIgnoreCase("arr")){
                                                notifyArrivingToggle.setChecked(false);
                                                Toast.makeText(context, context.getResources().getString(R.string.boarding_bus_is_arriving), Toast.LENGTH_SHORT).show();
                                            } else if (nextBusTiming.equalsIgnoreCase("-")){
                                                notifyArrivingToggle.setChecked(false);
                                                Toast.makeText(context, context.getResources().getString(R.string.boarding_bus_timing_not_available), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            notifyArrivingToggle.setChecked(false);
                                            Toast.makeText(context, context.getResources().getString(R.string.boarding_bus_timing_not_available), Toast.LENGTH_SHORT).show();
                                        }
                                        // Raised after every response outcome, including the
                                        // refused and unavailable ones, so the buttons answer
                                        // again.
                                        clickEnabled = true;
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // could not get data: nothing was stored, so the toggle
                                        // goes back off and the buttons answer again
                                        notifyArrivingToggle.setChecked(false);
                                        clickEnabled = true;
                                    }
                                }
                        );

                        // Sent on the shared request queue. Until a callback runs, the toggle
                        // stays checked and clickEnabled stays down.
                        RequestManager.getInstance(context).addToRequestQueue(busStopRequest);
                    }
                } else {
                    //stop notifying service
                    AppPreferences.getInstance().removeBoardingNotification(favouriteBus.service.serviceName, favouriteBus.stop.stopCode);

                    //if all reminder removed, stop the service, else keep the service running
                    if (AppPreferences.getInstance().getBoardingNotifications().isEmpty() == true) {
                        // Uses getActivity() here, not the stored context, to reach stopService.
                        Intent boardingNotificationServiceIntent = new Intent(getActivity(), NotificationBoardingService.class);
                        getActivity().stopService(boardingNotificationServiceIntent);
                    }
                    clickEnabled = true;
                }
                break;
            case R.id.dialog_item_favourite_bus_schedule_notification:
                // get bus service
                DatabaseReference busRouteRef = FirebaseDatabase.getInstance().getReference().child("BusRoute");
                // Reads BusRoute/<service key> once. Every callback path raises clickEnabled, and
                // the dialog stays open unless scheduling goes ahead.
                busRouteRef.child(favouriteBus.service.key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists() == true) {
                            BusStop busRoute = new BusStop(dataSnapshot);
                            // Each day type holds a "-,-" pair when it has no times. Scheduling is
                            // refused only when all three day types read that way.
                            if (busRoute.weekdayTime.equals("-,-") && busRoute.saturdayTime.equals("-,-") && busRoute.sundayTime.equals("-,-")) {
                                Toast.makeText(context.getApplicationContext(), "No timing available to schedule", Toast.LENGTH_SHORT).show();
                                clickEnabled = true;
                            } else {
                                DatabaseReference notificationRef = NotificationStore.getInstance().notificationRef;
                                notificationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        boolean canSchedule = true;
                                        // Counts every child under the shared notification
                                        // reference. For example, with a limit of 5 and 5
                                        // children, scheduling is refused. A node with no children
                                        // always passes.
                                        if (dataSnapshot.hasChildren() && dataSnapshot.getChildrenCount() >= scheduledNotificationLimit) {
                                            canSchedule = false;
                                        }
                                        if (canSchedule) {
                                            // Dismisses, then opens the scheduled-notification
                                            // editor for this service key, with null as the second
                                            // argument.
                                            dismiss();
                                            ((MainActivity)getActivity()).showFragment(NotificationScheduledItemEditFragment.newInstance(favouriteBus.service.key, null), true);
                                        } else {
                                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.limit_reached_msg), Toast.LENGTH_SHORT).show();
                                        }
                                        clickEnabled = true;
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        clickEnabled = true;
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(context.getApplicationContext(), "Unable to get bus service information", Toast.LENGTH_SHORT).show();
                            clickEnabled = true;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(context.getApplicationContext(), "Unable to get bus service information", Toast.LENGTH_SHORT).show();
                        clickEnabled = true;
                    }
                });
                break;
            // Casts the context from newInstance, so that context must be a MainActivity for this
            // action to open the editor.
            case R.id.dialog_item_favourite_bus_edit:
                dismiss();
                ((MainActivity)context).showFragment(FavouriteItemEditFragment.newInstance(favouriteBus.service),true);
                break;
            case R.id.dialog_item_favourite_bus_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for every event, so the button's own touch handling never runs and actions
     * start only from the performClick calls on release.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchCancelled = false;
                // Bounds are in the parent's coordinates, for example a button at left 20, top
                // 100, right 220, bottom 148.
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                int viewId = v.getId();
                switch (viewId) {

                    case R.id.dialog_item_favourite_bus_toggle_notify_arriving:
                        // The toggle is not set pressed. Only its row greys, while the close
                        // button, which has no row field, greys itself.
                        notifyArrivingLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_favourite_bus_schedule_notification:
                        scheduleButton.setPressed(true);
                        scheduleLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_favourite_bus_view_bus_route:
                        viewBusRouteButton.setPressed(true);
                        viewBusRouteLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_favourite_bus_view_next_bus_location:
                        viewNextBusLocationButton.setPressed(true);
                        viewNextBusLocationLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_favourite_bus_edit:
                        editButton.setPressed(true);
                        editLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case R.id.dialog_item_favourite_bus_close:
                        closeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    default:
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // getX and getY are relative to the view, so adding its left and top moves them
                // into the box's coordinates. For example, x 210 on the button above checks 230,
                // which is outside the box because right 220 is exclusive.
                if (touchBounds.contains(v.getLeft()+ (int) event.getX(), v.getTop()+(int)event.getY()) == false) {
                    touchCancelled = true;

                    viewId = v.getId();
                    switch (viewId) {
                        case R.id.dialog_item_favourite_bus_toggle_notify_arriving:
                            notifyArrivingLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_favourite_bus_schedule_notification:
                            scheduleButton.setPressed(false);
                            scheduleLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_favourite_bus_view_bus_route:
                            viewBusRouteButton.setPressed(false);
                            viewBusRouteLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_favourite_bus_view_next_bus_location:
                            viewNextBusLocationButton.setPressed(false);
                            viewNextBusLocationLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_favourite_bus_edit:
                            editButton.setPressed(false);
                            editLayout.setBackgroundColor(Color.WHITE);
                            break;
                        case R.id.dialog_item_favourite_bus_close:
                            closeButton.setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Every release clears the look set on touch-down, also when no action runs. The
                // close button greys itself; every other button greys its row, its parent.
                v.setPressed(false);
                ((View) (v == closeButton ? v : v.getParent())).setBackgroundColor(Color.WHITE);
                // Runs the action only when the finger never left the box and no earlier action is
                // still waiting on a callback.
                if (touchCancelled == false && clickEnabled == true) {
                    viewId = v.getId();
                    switch (viewId) {
                        case R.id.dialog_item_favourite_bus_toggle_notify_arriving:
                            notifyArrivingLayout.setBackgroundColor(Color.WHITE);
                            notifyArrivingToggle.performClick();
                            break;
                        case R.id.dialog_item_favourite_bus_schedule_notification:
                            scheduleLayout.setBackgroundColor(Color.WHITE);
                            scheduleButton.performClick();
                            break;
                        case R.id.dialog_item_favourite_bus_view_bus_route:
                            viewBusRouteLayout.setBackgroundColor(Color.WHITE);
                            viewBusRouteButton.performClick();
                            break;
                        case R.id.dialog_item_favourite_bus_view_next_bus_location:
                            viewNextBusLocationLayout.setBackgroundColor(Color.WHITE);
                            viewNextBusLocationButton.performClick();
                            break;
                        case R.id.dialog_item_favourite_bus_edit:
                            editLayout.setBackgroundColor(Color.WHITE);
                            editButton.performClick();
                            break;
                        case R.id.dialog_item_favourite_bus_close:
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
        // Consumes every event, including the moves after a cancel, so the gesture is never handed
        // on to the button's own handling.
        return true;
    }
}
