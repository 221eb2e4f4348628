/*
 * Edits the label of one saved favourite, either a stop (StopInfo) or a bus at a stop (BusStop),
 * passed in through the fragment arguments. onCreate unpacks the item, and onCreateView fills the
 * text fields according to its type. The save button writes the label to AppPreferences by the
 * item's key, the delete button removes the item by that key, and both then pop back through
 * MainActivity. Both buttons use onTouch for press feedback, and for touches onTouch is what
 * triggers their clicks.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.model.FavouriteItem;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;

public class FavouriteItemEditFragment extends android.support.v4.app.Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Only the field matching favouriteItem's runtime type is set in onCreateView, and onClick
     * repeats the same type check before using it.
     */
    private BusStop busItem;
    private StopInfo busStopItem;

    private TextView busService;
    private TextView busStopDescription;
    private TextView busStopCode;
    private TextView busStopRoad;
    private EditText nameEditText;
    private Button saveButton;
    private Button deleteButton;

    private FavouriteItem favouriteItem;

    private Context context;
    
    /**
     * Button bounds in parent coordinates, captured at each ACTION_DOWN.
     */
    private Rect touchBounds;
    
    /**
     * Set when the finger leaves the button during a press, so the matching ACTION_UP does not
     * click.
     */
    boolean cancelled;

    /**
     * The item travels in the arguments under "favouriteItem". onCreate(Bundle) reads the same key, so
     * both must change together.
     */
    public static FavouriteItemEditFragment newInstance(FavouriteItem favouriteItem) {
        FavouriteItemEditFragment favouriteItemEditFragment = new FavouriteItemEditFragment();

        Bundle args = new Bundle();

        args.putParcelable("favouriteItem", favouriteItem);
        favouriteItemEditFragment.setArguments(args);

        return favouriteItemEditFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_item_edit, container, false);

        busService = (TextView)view.findViewById(R.id.favourite_item_edit_bus_service);
        busStopDescription = (TextView)view.findViewById(R.id.favourite_item_edit_bus_stop_description);
        busStopDescription.setTextColor(AppPreferences.getInstance().getDarkColor());
        busStopCode = (TextView)view.findViewById(R.id.favourite_item_edit_bus_stop_code);
        busStopRoad = (TextView)view.findViewById(R.id.favourite_item_edit_bus_stop_road_name);
        nameEditText = (EditText)view.findViewById(R.id.favourite_item_edit_name);
        saveButton = (Button)view.findViewById(R.id.btn_save);
        saveButton.setOnTouchListener(this);
        saveButton.setOnClickListener(this);
        deleteButton = (Button)view.findViewById(R.id.btn_delete);
        deleteButton.setOnTouchListener(this);
        deleteButton.setOnClickListener(this);

        // A StopInfo has no service, so the service line is hidden. An item of neither type leaves
        // every field as the layout defines it.
        if(favouriteItem instanceof StopInfo){
            busService.setVisibility(View.INVISIBLE);
            busStopItem = (StopInfo)favouriteItem;
            busStopCode.setText(busStopItem.stopCode);
            busStopDescription.setText(busStopItem.description);
            busStopRoad.setText(busStopItem.roadName);
            nameEditText.setText(busStopItem.favouriteLabel);
        }else if(favouriteItem instanceof BusStop){
            // A bus favourite shows its service name in addition to the stop details.
            busService.setVisibility(View.VISIBLE);
            busItem = (BusStop)favouriteItem;
            busService.setText(busItem.serviceName);
            busStopCode.setText(busItem.stopCode);
            busStopDescription.setText(busItem.stopDescription);
            busStopRoad.setText(busItem.stopRoad);
            nameEditText.setText(busItem.favouriteLabel);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            favouriteItem = getArguments().getParcelable("favouriteItem");
        }

        this.context = getContext();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                if(favouriteItem instanceof StopInfo){
                    // The label is saved exactly as typed, so an emptied field stores an empty
                    // label.
                    AppPreferences.getInstance().setFavouriteBusStopLabel(busStopItem.key,
                            nameEditText.getText().toString());
                }else if(favouriteItem instanceof BusStop){
                    AppPreferences.getInstance().setFavouriteBusLabel(busItem.key,
                            nameEditText.getText().toString());
                }
                Toast.makeText(context, "Saved.", Toast.LENGTH_SHORT).show();

                // Fragment return
                ((MainActivity) context).popFragment();
                break;
            case R.id.btn_delete:
                if(favouriteItem instanceof StopInfo){
                    // Delete removes the item by its key for its type. An item of neither type
                    // deletes nothing, but the toast still shows and the screen still pops.
                    AppPreferences.getInstance().removeFavouriteBusStop(busStopItem.key);
                }else if(favouriteItem instanceof BusStop){
                    AppPreferences.getInstance().removeFavouriteBus(busItem.key);
                }
                Toast.makeText(context, "Deleted.", Toast.LENGTH_SHORT).show();

                // Fragment return
                ((MainActivity) context).popFragment();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The cast holds because this listener is attached only to the two buttons in
        // onCreateView.
        Button touchView = (Button) v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                // getLeft, getTop and the others are in the parent's coordinates, while event.getX
                // and getY are relative to the button, which is why ACTION_MOVE adds the offsets
                // back.
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                touchView.setBackgroundColor(Color.WHITE);
                
                break;
            case MotionEvent.ACTION_UP:
                if (!cancelled) {
                    touchView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                    // Because onTouch consumes every event, the button never recognises the click
                    // itself; this call is the only touch path to onClick.
                    touchView.performClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a button spanning 100 to 300 across and 400 to 480 down, touched at x =
                // -10, y = 20, maps to (90, 420). That point lies left of 100, so the press is
                // cancelled.
                if (!touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    cancelled = true;
                    touchView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                }
                break;
            default:
                break;
        }

        // Returning true keeps the rest of the gesture coming to this listener and replaces the
        // default button handling.
        return true;
    }
}
