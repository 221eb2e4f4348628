/*
 * Shows a read-only dialog of a bus service's operator, route type and operating hours, with a
 * close button. newInstance puts the seven values in the arguments, and onCreate reads them back
 * and turns each time pair into display text. onCreateView either fills the weekday, Saturday and
 * Sunday rows or, when there is no regular service, hides them and shows one other row. The close
 * button's touch listener greys it on press, drops the press if the finger leaves, and on a clean
 * release calls performClick, whose click listener dismisses.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;

/**
 * Implements no listener itself. The close button gets its own anonymous touch and click
 * listeners.
 */
public class OperatingHoursDialog extends DialogFragment {

    /**
     * Set only in newInstance and read for the pressed colour in the close button's touch
     * listener.
     */
    private Context context;

    private String operatorName;
    private String routeType;
    private String weekdayTime;
    private String saturdayTime;
    private String sundayTime;
    /**
     * When true, the three day rows are hidden and the nr row shows instead.
     */
    private boolean noRegularService;

    private Button closeButton;

    /**
     * Stores the values under short keys ("wdTime", "satTime", "sunTime", "nr") that onCreate
     * reads back.
     */
    public static OperatingHoursDialog newInstance(Context context, String operator, String routeType, String weekdayTime, String saturdayTime, String sundayTime, boolean noRegularService) {
        OperatingHoursDialog frag = new OperatingHoursDialog();
        Bundle args = new Bundle();
        args.putString("operator", operator);
        args.putString("routeType", routeType);
        args.putString("wdTime", weekdayTime);
        args.putString("satTime", saturdayTime);
        args.putString("sunTime", sundayTime);
        args.putBoolean("nr", noRegularService);
        frag.setArguments(args);
        frag.context = context;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle getArgumentsBundle = getArguments();

        operatorName = getArgumentsBundle.getString("operator");
        routeType = getArgumentsBundle.getString("routeType");
        weekdayTime = getArgumentsBundle.getString("wdTime");
        saturdayTime = getArgumentsBundle.getString("satTime");
        sundayTime = getArgumentsBundle.getString("sunTime");
        noRegularService = getArgumentsBundle.getBoolean("nr");

        // Each comma becomes " - " and " hrs" is appended, so "0630,2300" shows as "0630 - 2300
        // hrs". All three time arguments must be non-null.
        weekdayTime = weekdayTime.replace(",", " - ") + " hrs";
        saturdayTime = saturdayTime.replace(",", " - ") + " hrs";
        sundayTime = sundayTime.replace(",", " - ") + " hrs";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_operating_hours, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView hoursTitle = (TextView)view.findViewById(R.id.operating_hours_title);
        hoursTitle.setTextColor(AppPreferences.getInstance().getDarkColor());

        ((TextView)view.findViewById(R.id.operator)).setText(operatorName);

        ((TextView)view.findViewById(R.id.routeType)).setText(routeType);

        // With no regular service, the day rows are gone and the nr row shows the formatted
        // Saturday value, followed by a note.
        if (!noRegularService) {
            ((TextView)view.findViewById(R.id.weekday)).setText(weekdayTime);
            ((TextView)view.findViewById(R.id.saturday)).setText(saturdayTime);
            ((TextView)view.findViewById(R.id.sunday)).setText(sundayTime);
        } else {
            ((LinearLayout)view.findViewById(R.id.weekdayLayout)).setVisibility(View.GONE);
            ((LinearLayout)view.findViewById(R.id.saturdayLayout)).setVisibility(View.GONE);
            ((LinearLayout)view.findViewById(R.id.sundayLayout)).setVisibility(View.GONE);
            ((LinearLayout)view.findViewById(R.id.nrLayout)).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.nrTime)).setText(saturdayTime);
            ((TextView)view.findViewById(R.id.nrNote)).setVisibility(View.VISIBLE);
        }

        closeButton = (Button)view.findViewById(R.id.dialog_operating_hours_close);
        closeButton.setOnTouchListener(new OnTouchListener() {
            // Gesture state lives in this listener instance, set on touch-down and read on later
            // moves and on release.
            boolean touchCancelled;
            private Rect touchBounds;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchCancelled = false;
                        touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        closeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Event positions are relative to the button, so adding its left and top
                        // matches the parent-coordinate box. Once the finger leaves, the release
                        // does nothing.
                        if (touchBounds.contains(v.getLeft()+ (int) event.getX(), v.getTop()+(int)event.getY()) == false) {
                            touchCancelled = true;
                            closeButton.setBackgroundColor(Color.WHITE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (touchCancelled == false) {
                            closeButton.setBackgroundColor(Color.WHITE);
                            closeButton.performClick();
                        }
                        break;
                    default:
                        break;
                }
                // Consumes every event, so the click listener runs only through performClick.
                return true;
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }
}
