/*
 * Asks the user to confirm the reset described in its message and reports a yes through
 * OnConfirmListener. newInstance stores the listener and context in fields. onCreateView sets the
 * title colour, the message and both buttons' listeners. onTouch turns a press that stays on a
 * button into performClick, which reaches onClick, where yes calls confirm() and then dismisses,
 * and no only dismisses.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;

public class ClearUserDataDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    private Button yesButton;

    private Button noButton;

    /**
     * Called on yes; it has to be set through newInstance, because onClick calls it without
     * checking for null.
     */
    private OnConfirmListener listener;

    /**
     * Used only to look up the pressed colour in onTouch.
     */
    private Context context;

    public static ClearUserDataDialog newInstance(Context context, OnConfirmListener listener) {
        ClearUserDataDialog dialogFragment = new ClearUserDataDialog();
        dialogFragment.listener = listener;
        dialogFragment.context = context;
        return dialogFragment;
    }

    public interface OnConfirmListener {
        void confirm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_clear_userdata, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleView = (TextView) view.findViewById(R.id.clear_userdata_title);
        titleView.setTextColor(AppPreferences.getInstance().getDarkColor());

        TextView msgView = (TextView) view.findViewById(R.id.clear_userdata_msg);
        msgView.setText("This action will reset settings for this app and remove all saved notifications and favourites.\n\nDo you want to proceed?");

        yesButton = (Button) view.findViewById(R.id.btnYes);
        yesButton.setOnTouchListener(this);
        yesButton.setOnClickListener(this);

        noButton = (Button) view.findViewById(R.id.btnNo);
        noButton.setOnTouchListener(this);
        noButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    boolean touchMoved;

    private Rect touchBounds;

    /**
     * The view is cast to Button, so this listener must be attached only to buttons. ACTION_CANCEL
     * also turns the button white again. Returning true consumes every event, so clicks arrive
     * through performClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Button button = (Button) v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMoved = false;
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                button.setBackgroundColor(ContextCompat.getColor(context, R.color.on_touch_gray));
                break;

            case MotionEvent.ACTION_MOVE:
                // Adding the view's left and top puts the touch point, which is relative to the
                // view, into the parent coordinates of touchBounds.
                if (!touchBounds.contains(v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    touchMoved = true;
                    button.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_UP:
                // A release after leaving the button does nothing, since the colour was already
                // reset on the move.
                if(!touchMoved) {
                    button.setBackgroundColor(Color.WHITE);
                    button.performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(Color.WHITE);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(final View v) {
        switch(v.getId()) {
            case R.id.btnYes:
                // confirm() runs before the dialog is dismissed.
                listener.confirm();
                dismiss();
                break;
            case R.id.btnNo:
                dismiss();
                break;
        }
    }
}
