/*
 * Shows a three-button prompt asking the user to rate the app, saves the choice through
 * AppPreferences and then closes. The factory stores the Context that onClick and onTouch later
 * use for the package name and a color lookup. onCreateView gives each button this fragment as
 * both touch and click listener. onTouch draws the pressed state and turns an untaken touch-up
 * into performClick, which lands in onClick. onClick saves the rate state (2 rate, 1 dismiss, 0
 * later), may open the store page, and dismisses the dialog.
 */
package com.telnodex.buscaptain.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;

public class RateAppDialog extends DialogFragment implements View.OnClickListener,View.OnTouchListener{

    private Button rateButton, dismissButton, laterButton;
    private Context context;
    /**
     * Parent-relative bounds of the pressed button, captured on ACTION_DOWN and compared against
     * on ACTION_MOVE.
     */
    private Rect buttonBounds;
    /**
     * Set once the finger leaves the button; while it is true, ACTION_UP neither restores the
     * color nor clicks.
     */
    boolean touchMoved;

    /**
     * The context field is assigned only here, so instances must come from this factory for
     * onClick and onTouch to have it.
     */
    public static RateAppDialog newInstance(Context context) {
        RateAppDialog dialog = new RateAppDialog();
        dialog.context = context;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_rate_app, container, false);
        // Hides the dialog's title bar so only the inflated layout shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView title = (TextView) view.findViewById(R.id.rate_app_title);
        title.setTextColor(AppPreferences.getInstance().getDarkColor());

        rateButton = (Button) view.findViewById(R.id.btn_rate);
        // Every button gets both listeners; onTouch returns true, so a click reaches onClick only
        // through the performClick call in onTouch.
        rateButton.setOnTouchListener(this);
        rateButton.setOnClickListener(this);

        dismissButton  = (Button) view.findViewById(R.id.btn_dismiss);
        dismissButton.setOnTouchListener(this);
        dismissButton.setOnClickListener(this);

        laterButton = (Button) view.findViewById(R.id.btn_later);
        laterButton.setOnTouchListener(this);
        laterButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btn_rate:
                // mark the app as rated
                AppPreferences.getInstance().setAppHasRate(2);
                String packageName = context.getPackageName();
                try {
                    // Try to open market installed in your Android system
                    startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    );

                } catch (ActivityNotFoundException anfe) {
                    // If market is not installed, open the link via browser
                    startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    );
                }
                break;
            case R.id.btn_dismiss:
                // mark the prompt as dismissed
                AppPreferences.getInstance().setAppHasRate(1);
                break;
            case R.id.btn_later:
                // reset the rate state and the launch counter
                AppPreferences.getInstance().setAppHasRate(0);
                AppPreferences.getInstance().setAppLaunchCounter(0);
                break;
            default:
                break;
        }
        //close the dialog
        dismiss();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The cast holds because this listener is set only on the three buttons.
        Button b = (Button)view;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMoved = false;
                // store offset of view for later comparison
                buttonBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                b.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                break;
            case MotionEvent.ACTION_UP:
                // A press that never left the bounds counts as a click: the color is restored,
                // then performClick calls onClick, which also dismisses the dialog.
                if (!touchMoved) {
                    b.setBackgroundColor(Color.WHITE);
                    b.performClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // getX and getY are relative to the button, so adding its left and top moves the
                // point into the parent coordinates of buttonBounds. For example, with left 100
                // and right 300, a move to x 250 in the view gives 350, outside [100, 300), so the
                // press is cancelled and the background turns white.
                if (!buttonBounds.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {
                    touchMoved = true;
                    b.setBackgroundColor(Color.WHITE);
                }
                break;
        }
        // Consuming every event keeps the later MOVE and UP events coming here and stops the
        // button's own click handling.
        return true;
    }
}
