/*
 * Dialog fragment that confirms creating, replacing or removing an alighting alert for the stop at
 * endIndex in a route list. newInstance packs the state, route list and indices into the arguments
 * and keeps the context and listener as fields. onCreate unpacks the arguments and reads the
 * radius limits from integer resources, so it must run before any button is used. Yes either stops
 * the notification service or, when a last location is known and lies outside the prohibited
 * radius, calls submitAlight, which starts the service, saves the alert as JSON and marks the
 * stop's icon. The Yes and No buttons click through a custom touch handler, and the preview button
 * plays a tone and vibrates.
 */
package com.telnodex.buscaptain.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NotificationAlightingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog that shows details of the selected alighting stop and lets the user create, replace
 * or remove an alight bus stop alert.
 *
 */

public class AlightAlertDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * One of "alert_state_new", "alert_state_replace" or "alert_state_remove"; onClick treats
     * every value except remove like a new alert.
     */
    private String alertState;
    /**
     * Ordered stops of the journey; endIndex is the alighting stop, and submitAlight also reads
     * endIndex - 1, so submitting needs endIndex of at least 1.
     */
    private ArrayList<BusStop> busRoutes;
    private int endIndex;
    /**
     * Only stored in the saved alert details; nothing in this class reads it otherwise.
     */
    private int startIndex;
    private AlertListener listener;
    private Context context;
    private Button yesButton;
    private Button noButton;
    /**
     * These limits are compared with Location.distanceTo results, so they are in metres.
     */
    private int prohibitedRadius;
    private int maxRadius;
    private int minRadius;
    private int radiusOffset;
    /**
     * Button bounds captured on ACTION_DOWN, in the parent's coordinates.
     */
    private Rect touchBounds;
    /**
     * Set once the finger leaves touchBounds, which cancels the click on ACTION_UP.
     */
    boolean touchMoved;

    public static AlightAlertDialog newInstance(Context context,
                                                String alertState,
                                                ArrayList<BusStop> busRoutes,
                                                int startIndex,
                                                int endIndex,
                                                AlertListener listener) {

        AlightAlertDialog f = new AlightAlertDialog();
        Bundle args = new Bundle();
        args.putString("alertState", alertState);
        args.putParcelableArrayList("busRoutes", busRoutes);
        args.putInt("endIndex", endIndex);
        args.putInt("startIndex", startIndex);
        f.setArguments(args);
        // Context and listener are held as fields, not in the arguments bundle.
        f.context = context;
        f.listener = listener;
        return f;
    }

    /*
     * Starts the alighting notification service for the selected stop and stores the alert
     * details in the preferences.
     */
    public void submitAlight() {

        BusStop b = busRoutes.get(endIndex);
        // Keys come from string resources, and every value is stored as a string, indices
        // included.
        Map<String, String> alight = new HashMap<String, String>();
        alight.put(context.getString(R.string.hashmap_key_alight_service_key), b.serviceName + '-' + b.direction);
        alight.put(context.getString(R.string.hashmap_key_alight_start_index), Integer.toString(startIndex));
        alight.put(context.getString(R.string.hashmap_key_alight_end_index), Integer.toString(endIndex));
        alight.put(context.getString(R.string.hashmap_key_alight_service_num), b.serviceName);
        alight.put(context.getString(R.string.hashmap_key_alight_stop_description), b.stopDescription);
        alight.put(context.getString(R.string.hashmap_key_alight_stop_code), b.stopCode);
        alight.put(context.getString(R.string.hashmap_key_alight_stop_road_name), b.stopRoad);

        // Get the details of the previous bus stop in the journey.
        double p_lat = busRoutes.get(endIndex - 1).latitude;
        // These copies go into the intent extras; priorStop is used only to measure the distance.
        double p_lng = busRoutes.get(endIndex - 1).longitude;
        Location priorStop = new Location("");
        priorStop.setLatitude(busRoutes.get(endIndex - 1).latitude);
        priorStop.setLongitude(busRoutes.get(endIndex - 1).longitude);

        // Set the radius of the alight alert.
        Location targetStop = new Location("");
        targetStop.setLatitude(busRoutes.get(endIndex).latitude);
        targetStop.setLongitude(busRoutes.get(endIndex).longitude);

        int alight_radius;
        // Clamps the stop-to-stop distance to [minRadius, maxRadius] after truncating it to whole
        // metres. With min 100 and max 500, a distance of 350.7 gives 350, 800 gives 500, and 60
        // gives 100. A distance exactly equal to either limit falls to that limit.
        if ((int) targetStop.distanceTo(priorStop) > this.maxRadius) {
            alight_radius = this.maxRadius;
        } else if ((int) targetStop.distanceTo(priorStop) > this.minRadius) {
            alight_radius = (int) targetStop.distanceTo(priorStop);
        } else {
            alight_radius = this.minRadius;
        }
        // The offset is subtracted after clamping. With an offset of 20, the three cases above
        // become 330, 480 and 80.
        alight_radius -= radiusOffset;

        Intent intent = new Intent(getActivity(), NotificationAlightingService.class);
        intent.putExtra("prior_stop_latitude", p_lat);
        intent.putExtra("prior_stop_longitude", p_lng);
        intent.putExtra("alight_stop_radius", alight_radius);
        intent.putExtra("alight_stop_latitude", b.latitude);
        intent.putExtra("alight_stop_longitude", b.longitude);
        intent.putExtra("alight_stop_description", b.stopDescription);
        intent.putExtra("alight_stop_code", b.stopCode);

        // In the replace case this starts the service again with the new stop's extras.
        getActivity().startService(intent);

        // Store the alert details as JSON in the preferences.
        com.google.gson.Gson g = new com.google.gson.GsonBuilder().serializeNulls().create();
        String mJson = g.toJson(alight);
        AppPreferences.getInstance().setAlightBusStop(mJson);

        // Runs after the preferences are written, so the listener sees the stored alert.
        updateAlightState(true);
        dismiss();
    }

    /*
     * Update the selected alight icon and notify the listener.
     */
    public void updateAlightState(boolean state) {
        // Find and reset the previous icon state. Only one stop has its icon in the selected
        // state.
        for (BusStop b : busRoutes) {
            // The loop stops at the first match because at most one stop is expected to hold the
            // selected alias.
            if (b.alias.equals("btn_alight_icon_selected")) {
                b.setAlias("btn_alight_icon");
                break;
            }
        }
        // Set the new icon state.
        if(state) {
            // With state false, the previous selection is cleared and no stop is marked.
            busRoutes.get(endIndex).setAlias("btn_alight_icon_selected");
        }
        // The listener is notified for both adding and removing.
        listener.onAlightUpdated();
    }

    /*
     * Create new, replace existing or remove an existing alert.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnYes:
                // The remove case stops the service without checking the location. Every other
                // state runs the location checks.
                switch (alertState) {
                    case "alert_state_remove":
                        Intent intent = new Intent(getActivity(), NotificationAlightingService.class);
                        getActivity().stopService(intent);
                        updateAlightState(false);
                        dismiss();
                        break;
                    default:
                        LocationTracker tracker = LocationTracker.getInstance();
                        // This is null until the tracker has a fix, and then the alert is refused
                        // with a toast.
                        Location currentLocation = tracker.lastLocation;
                        if(currentLocation != null) {

                            Location alightStop = new Location("");
                            alightStop.setLatitude(busRoutes.get(this.endIndex).latitude);
                            alightStop.setLongitude(busRoutes.get(this.endIndex).longitude);

                            // The alert is refused when the user is already inside
                            // prohibitedRadius of the alighting stop.
                            if(currentLocation.distanceTo(alightStop) < this.prohibitedRadius) {
                                Toast.makeText(this.context.getApplicationContext(),
                                        "You are already near your alighting bus stop",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                submitAlight();
                            }
                        } else {
                            Toast.makeText(this.context.getApplicationContext(),
                                    "Unable to get current location",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                }
                break;
            case R.id.btnNo:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        alertState = args.getString("alertState");
        busRoutes = args.getParcelableArrayList("busRoutes");
        endIndex = args.getInt("endIndex");
        startIndex = args.getInt("startIndex");
        // All four radius values come from integer resources, so they can change without code
        // changes.
        prohibitedRadius = getResources().getInteger(R.integer.prohibited_radius_for_alight_stop);
        maxRadius = getResources().getInteger(R.integer.alight_bus_stop_max_radius);
        minRadius = getResources().getInteger(R.integer.alight_bus_stop_min_radius);
        radiusOffset = getResources().getInteger(R.integer.alight_bus_stop_radius_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_alight_alert, container, false);
        // Removes the title bar. requestWindowFeature has to be called before the dialog window
        // shows its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView title = (TextView) view.findViewById(R.id.alight_alert_dialog_title);
        title.setTextColor(AppPreferences.getInstance().getDarkColor());

        // Set the alert title and message based on the current alert state.
        TextView message = (TextView) view.findViewById(R.id.alight_alert_dialog_msg);
        // Any other state leaves the title and message as the layout defines them.
        switch(alertState) {
            case "alert_state_new":
                title.setText(R.string.alight_alert_new_title);
                message.setText(R.string.alight_alert_new_msg);
                break;
            case "alert_state_replace":
                title.setText(R.string.alight_alert_replace_title);
                message.setText(R.string.alight_alert_replace_msg);
                break;
            case "alert_state_remove":
                title.setText(R.string.alight_alert_remove_title);
                message.setText(R.string.alight_alert_remove_msg);
                break;
        }

        // Set the bus stop description
        TextView stopDescription = (TextView) view.findViewById(R.id.stopDescription);
        stopDescription.setText(busRoutes.get(endIndex).stopDescription);
        stopDescription.setTextColor(Color.DKGRAY);

        // Set the stop code and road name
        TextView stopCodeRoadName = (TextView) view.findViewById(R.id.stopCodeRoadName);
        // The code and road are separated by two spaces.
        String codeRoadName = busRoutes.get(endIndex).stopCode + "  " + busRoutes.get(endIndex).stopRoad;
        stopCodeRoadName.setText(codeRoadName);

        // Set up the buttons.
        final ImageButton previewButton = (ImageButton) view.findViewById(R.id.btn_preview_notification_tone);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected background stays until the sound has loaded and played.
                previewButton.setBackgroundResource(R.drawable.btn_preview_notification_selected);

                // Set the notification sound.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // Each press builds a new pool limited to one stream, with alarm usage.
                final SoundPool pool = new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setMaxStreams(1)
                        .build();

                // Loading is asynchronous, so playback waits for the load-complete callback.
                final int soundID = pool.load(context, R.raw.tri_tone, 1);
                pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleID, int status) {

                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        float currentVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                        float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                        // Scales playback to the notification stream level. For example, level 5
                        // of 7 gives about 0.71 for both channels.
                        float volume = currentVolume/maxVolume;

                        // Priority 1, loop 0 (play once), normal rate 1.
                        pool.play(soundID, volume, volume, 1, 0, 1f);

                        // Vibrate the device.
                        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // Waits 1000 ms, then vibrates for 2000 ms. A repeat index of -1 plays the
                        // pattern once.
                        long[] pattern = {1000, 2000};
                        // API 26 and later need VibrationEffect; older versions use the long-array
                        // overload.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                        } else {
                            vibrator.vibrate(pattern, -1);
                        }
                        previewButton.setBackgroundResource(R.drawable.btn_preview_notification);
                    }
                });
            }
        });

        this.yesButton = (Button) view.findViewById(R.id.btnYes);
        // onTouch consumes every event, so the click listener fires only through performClick on
        // ACTION_UP.
        yesButton.setOnTouchListener(this);
        yesButton.setOnClickListener(this);
        this.noButton = (Button) view.findViewById(R.id.btnNo);
        this.noButton.setOnTouchListener(this);
        this.noButton.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Button b = (Button) view;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMoved = false;
                // Gray is shown from ACTION_DOWN until the finger either leaves the bounds or
                // lifts.
                this.touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                b.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                break;
            case MotionEvent.ACTION_MOVE:
                // getX and getY are relative to the button, so the button's left and top are added
                // to compare in parent coordinates. For example, with bounds (100,400)-(300,480),
                // a touch at (250,90) maps to (350,490), which is outside, so touchMoved is set.
                if (!this.touchBounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY())) {
                    touchMoved = true;
                    b.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting after the finger left the bounds does nothing, since the background was
                // already reset when the finger left.
                if (!touchMoved) {
                    b.setBackgroundColor(Color.WHITE);
                    b.performClick();
                }
                break;
            default:
                break;
        }
        // Returning true consumes the event, so the button's own press handling never runs.
        return true;
    }

    /**
     * Host callback invoked after the route list's icon aliases change, so the host can redraw the
     * stops.
     */
    public interface AlertListener {
        void onAlightUpdated();
    }
}
