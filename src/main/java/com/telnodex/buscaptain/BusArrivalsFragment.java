/*
 * Shows live bus arrivals for one stop, with a slide-up panel listing stops near it. The stop
 * comes from one of three sources: a parcelled StopInfo, a stop code read once from the "BusStop"
 * database node, or, in current-location mode, the nearest stop found by a GeoFire search around
 * LocationTracker's last fix. onCreate reads the arguments and limits, onCreateView wires the
 * views and registers for location fixes, and onResume chooses between the location error page and
 * loading. Loading goes through NearbyStopSearch and StopLoadListener, which write busStop and
 * nearbyStops back into this fragment and then call showBusStopDetails. That method fetches
 * arrivals with a Volley request, and a handler repeats it every 20 seconds through the refresh
 * button while the fragment is resumed.
 */
package com.telnodex.buscaptain;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.firebase.database.DatabaseReference;
import com.telnodex.buscaptain.adapters.BusArrivalsAdapter;
import com.telnodex.buscaptain.adapters.NearbyBusStopsAdapter;
import com.telnodex.buscaptain.dialog.BusArrivalDialog;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.BusArrivalParser;
import com.telnodex.buscaptain.shared.BusStopRequest;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;
import com.telnodex.buscaptain.shared.RequestManager;
import com.telnodex.buscaptain.shared.StationLocations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fragment with bus arrivals and dynamic nearby bus stop list. Requires a {@link
 * BusArrivalsFragment.OnBusArrivalsSelectedListener} listener, the parent activity, and
 * either a StopInfo object or a bus stop code.
 */

public class BusArrivalsFragment extends Fragment
		implements LocationTracker.LocationCallback {

	/**
	 * Both click times hold SystemClock.elapsedRealtime() of the last accepted click. A later
	 * click within 1000 ms of it is dropped.
	 */
	private long lastRefreshTime = 0;
	private long lastItemClickTime = 0;
	/**
	 * Starts true to match the panel's initial offset. The touch handler reads it to pick the drag
	 * direction and, on release away from either end, the way to finish.
	 */
	private boolean nearbyCollapsed = true;
	/**
	 * Set to the host activity in onAttach and cleared in onDetach. The interface declares no
	 * methods.
	 */
	private OnBusArrivalsSelectedListener listener;

	private View rootView;
	/**
	 * The package-private fields below are read or written directly by NearbyStopSearch and
	 * StopLoadListener while a search runs.
	 */
	RelativeLayout progressBarLayout;
	private ScrollView noLocationView;
	private RelativeLayout dataFeedErrorLayout;
	private RelativeLayout topLayout;
	private View dividerLine;
	private RelativeLayout nearbyStopsLayout;
	TextView nearbyHeader;

	// General Info View

	private Button enableLocationButton;
	private TextView statusText;
	/**
	 * Recorded by showLocationState(false) and read when enableLocationButton is clicked, to pick
	 * which settings screen to open.
	 */
	private boolean gpsEnabled;

	// Arrivals View

	private GridView arrivalsGrid;

	//  Bus Stop Info View

	private TextView busStopDescriptionText;
	private TextView busStopCodeText;
	private TextView roadNameText;
	private TextView distanceText;
	private LinearLayout trainStationLayout;

	private Context context;
	private ToggleButton favouriteToggle;
	private ImageButton refreshButton;

	// Lists

	private List<BusArrivals> arrivals;
	/**
	 * Backs nearbyStopAdapter. StopLoadListener clears and refills this same list, so the adapter
	 * keeps its reference and only needs notifyDataSetChanged.
	 */
	List<StopInfo> nearbyStops;

	/**
	 * Taken from the manifest meta-data "BusArrivalURL". The stop code is passed as the single
	 * argument to String.format. It is empty when the meta-data can't be read.
	 */
	private String arrivalUrlFormat;
	private BusArrivalsAdapter arrivalsAdapter;
	NearbyBusStopsAdapter nearbyStopAdapter;

	RelativeLayout listProgressBarLayout;

	/**
	 * This is the starting GeoFire radius, and each widened pass doubles it. For example, with
	 * searchLimit 3 and radius 0.5, a search that keeps finding too few stops runs passes at 0.5,
	 * 1.0 and 2.0. At that point expansions - 1 reaches 0 and the search stops widening.
	 */
	private double radius;
	private int searchLimit;
	int nearbyLimit;
	/**
	 * A favourite can be added only while fewer favourites than this are saved.
	 */
	private int favouriteLimit;

	/**
	 * This is the fix that last triggered a reload. onLocation compares new fixes against it.
	 */
	private Location currentLocation;

	/**
	 * When true, each completed search replaces busStop with the nearest stop found.
	 */
	boolean isBasedOnCurrentLocation;
	private String busStopCode;
	/**
	 * Stays null until it comes from the arguments, the stop-code lookup, or StopLoadListener.
	 * Once set, no code shown here sets it back to null.
	 */
	StopInfo busStop;

	/**
	 * All periodic refresh runnables are posted here, and onPause() removes every one of them at once.
	 */
	private Handler handler = new Handler();

	// Factory method to create a new instance with StopInfo param

	public static BusArrivalsFragment newInstance(StopInfo busStop,
			boolean isBasedOnCurrentLocation) {
		// Both factories write all three keys, with one of busStop and busStopCode null, so
		// onCreate reads a defined value for each.
		BusArrivalsFragment fragment = new BusArrivalsFragment();
		Bundle args = new Bundle();
		args.putParcelable("busStop", busStop);
		args.putString("busStopCode", null);
		args.putBoolean("isBasedOnCurrentLocation", isBasedOnCurrentLocation);
		fragment.setArguments(args);
		return fragment;
	}

	// Factory method to create a new instance with String param

	public static BusArrivalsFragment newInstance(String busStopCode,
			boolean isBasedOnCurrentLocation) {
		BusArrivalsFragment fragment = new BusArrivalsFragment();
		Bundle args = new Bundle();
		args.putParcelable("busStop", null);
		args.putString("busStopCode", busStopCode);
		args.putBoolean("isBasedOnCurrentLocation", isBasedOnCurrentLocation);
		fragment.setArguments(args);
		return fragment;
	}

	// Performs a single GeoQuery to a one-off GeoFire object and saves the nearby
	// stop keys to nearbyKeys list. System continues recursively until list.size == nearbyLimit
	// or number of expansions = 0.
	void loadNearbyStops(Location currentLocation, int expansions, double radius) {
		// The list spinner is shown on every pass, including widened ones. StopLoadListener hides
		// it after the stop lookups finish, and NearbyStopSearch when a search ends without any.
		listProgressBarLayout.setVisibility(View.VISIBLE);
		// Each pass builds a fresh GeoFire object and query on the "BusStopLocation" node. The
		// NearbyStopSearch listener carries the remaining pass count and decides whether to call
		// back here with a doubled radius.
		DatabaseReference databaseReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusStopLocation");
		com.firebase.geofire.GeoFire geofire = new com.firebase.geofire.GeoFire(databaseReference);
		geofire.queryAtLocation(
				new com.firebase.geofire.GeoLocation(currentLocation.getLatitude(),
						currentLocation.getLongitude()), radius)
				.addGeoQueryEventListener(new NearbyStopSearch(this, expansions, currentLocation, radius));
	}

	// Depending on whether fine location is available or not, display either normal or
	// error page.
	private void showLocationState(boolean isLocationAvailable) {
		// The one flag shows the main content and hides noLocationView, or the reverse, so only
		// one of the two is visible.
		topLayout.setVisibility(isLocationAvailable ? View.VISIBLE : View.GONE);
		dividerLine.setVisibility(isLocationAvailable ? View.VISIBLE : View.GONE);
		arrivalsGrid.setVisibility(isLocationAvailable ? View.VISIBLE : View.GONE);
		nearbyStopsLayout.setVisibility(isLocationAvailable ? View.VISIBLE : View.GONE);
		noLocationView.setVisibility(!isLocationAvailable ? View.VISIBLE : View.GONE);
		if (isLocationAvailable) {
			loadBusStop();
		} else {
			progressBarLayout.setVisibility(View.GONE);
			// If the GPS provider is on but location is still unavailable, the message and button
			// point to the app's permission settings. Otherwise they point to the system location
			// switch.
			LocationManager lm =
					(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			statusText.setText(!gpsEnabled
					? "You have turned off Location services. To automatically locate nearby bus stops, enable Location."
					: "You have disallowed Location access for Bus Captain. To automatically locate nearby bus stops, allow Location access in app permissions.");
			enableLocationButton.setText(gpsEnabled ? "Go to App Info" : "Turn on Location");
		}
	}

	// Fetches int refrence value for different coloured drawable variants
	private int getTabIconId(String drawableString) {
		// The drawable name is the base name plus the colour number from preferences. For example,
		// "tab_nearby_bus_stop_off" with colour 2 looks up "tab_nearby_bus_stop_off2".
		int colour = AppPreferences.getInstance().getColorNum();
		return context.getResources().getIdentifier(drawableString + colour, "drawable",
					context.getPackageName());
	}

	// Loads nearby stop if checked to get current location, if not just loads nearby stops based
	// on supplied existing StopInfo object
	private void loadBusStop() {
		if (isBasedOnCurrentLocation) {
			// With no fix yet this returns and the spinner stays up. The first fix then reaches
			// onLocation while currentLocation is null, and that starts the search.
			if (LocationTracker.getInstance().lastLocation != null) {
				currentLocation = LocationTracker.getInstance().lastLocation;
				loadNearbyStops(currentLocation, searchLimit, radius);
			} else {
				return;
			}
		} else {
			// For a parcelled stop, the search runs around its coordinates. StopLoadListener keeps
			// this busStop because the fragment is not in current-location mode, then shows its
			// details.
			if (busStop != null) {
				Location location = new Location("");
				location.setLatitude(busStop.latitude);
				location.setLongitude(busStop.longitude);
				loadNearbyStops(location, searchLimit, radius);
			} else if (busStopCode != null) {
				// For a stop code, one read of BusStop/<code> builds the StopInfo and then
				// searches around it, the same as the parcelled case.
				DatabaseReference databaseReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusStop");
				databaseReference.child(busStopCode).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
					@Override
					public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
						if (dataSnapshot.exists()) {
							busStop = new StopInfo(dataSnapshot);
							if (!isBasedOnCurrentLocation) {
								Location location = new Location("");
								location.setLatitude(busStop.latitude);
								location.setLongitude(busStop.longitude);
								loadNearbyStops(location, searchLimit, radius);
							}
						} else {
							// No such stop: the spinner ends with the feed error, as for no arrivals.
							progressBarLayout.setVisibility(View.GONE);
							dataFeedErrorLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
						progressBarLayout.setVisibility(View.GONE);
						dataFeedErrorLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that does not implement the interface throws, so this fragment can't
		// run without one.
		if (context instanceof BusArrivalsFragment.OnBusArrivalsSelectedListener) {
			listener = (BusArrivalsFragment.OnBusArrivalsSelectedListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnBusArrivalsSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This relies on context having been set in onCreate(Bundle) beforehand. The casts below also
		// require it to be a MainActivity.
		rootView = inflater.inflate(R.layout.fragment_bus_arrivals, container, false);

		progressBarLayout = (RelativeLayout) rootView.findViewById(R.id.progressBarLayout);
		listProgressBarLayout = (RelativeLayout) rootView.findViewById(R.id.list_view_progress_bar_layout);
		dataFeedErrorLayout = (RelativeLayout) rootView.findViewById(R.id.data_feed_error_layout);

		((MainActivity) context).topBarMapButton.setVisibility(View.VISIBLE);
		((MainActivity) context).topBarMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// busStop is read when the button is clicked, not when the listener is created.
				// The button therefore starts working once a later search or lookup sets the stop.
				if (busStop != null) {
					((MainActivity) context).showFragment(BusStopMapFragment.newInstance(busStop), true);
				}
			}
		});

		topLayout = (RelativeLayout) rootView.findViewById(R.id.top_layout);
		dividerLine = rootView.findViewById(R.id.bus_arrivals_divider_line);
		arrivalsGrid = (GridView) rootView.findViewById(R.id.bus_arrivals_gridview);
		nearbyStopsLayout = (RelativeLayout) rootView.findViewById(
				R.id.bus_arrivals_nearby_bus_stops_layout);

		busStopDescriptionText = (TextView) rootView.findViewById(R.id.bus_arrivals_bus_stop_description);
		busStopDescriptionText.setTextColor(AppPreferences.getInstance().getDarkColor());
		busStopCodeText = (TextView) rootView.findViewById(R.id.bus_arrivals_bus_stop_code);
		roadNameText = (TextView) rootView.findViewById(R.id.bus_arrivals_bus_stop_roadname);
		distanceText = (TextView) rootView.findViewById(R.id.bus_arrivals_bus_stop_distance_from_location);
		trainStationLayout = (LinearLayout) rootView.findViewById(R.id.train_station_layout);

		// Created once and shared with the adapter. showBusStopDetails clears and refills it in
		// place.
		arrivals = new ArrayList<>();
		arrivalsAdapter = new BusArrivalsAdapter(context, arrivals);
		arrivalsGrid.setAdapter(arrivalsAdapter);
		arrivalsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Button click spam preventer
				if (SystemClock.elapsedRealtime() - lastItemClickTime < 1000) {
					return;
				}
				// For example, with an accepted click at 5000 ms, a click at 5600 ms is dropped
				// and one at 6100 ms is taken.
				lastItemClickTime = SystemClock.elapsedRealtime();
				BusArrivals currentArrival = (BusArrivals) arrivalsAdapter.getItem(position);
				List keyList = new ArrayList();
				Boolean flag = false;
				String key = "";
				// Grid items exist only after a response to a request made with a non-null
				// busStop, so busStop is set by the time an item can be clicked.
				keyList.addAll(busStop.getRoutes().keySet());
				Collections.sort(keyList);
				// The route keys are sorted first, so for one label a "-1" key comes before a "-2"
				// key, and the first match wins. For example, label "12" with keys "12-2" and
				// "12-1" gives key "12-1". The key stored is the label-plus-suffix prefix, not the
				// full matched key.
				for (Object searchKey : keyList) {
					if (!flag && ((String) searchKey).startsWith(currentArrival.label + "-1")) {
						key = currentArrival.label + "-1";
						flag = true;
					} else if (!flag && ((String) searchKey)
							.startsWith(currentArrival.label + "-2")) {
						key = currentArrival.label + "-2";
						flag = true;
					}
				}
				if (flag) {
					FragmentManager fm = ((MainActivity) context).getFragmentManager();
					BusArrivalDialog rd = BusArrivalDialog
							.newInstance(context, key, busStop, currentArrival);
					rd.show(fm, "Test");
				} else {
					Toast.makeText(getActivity(),
							"Information for bus service currently not available.",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		nearbyStops = new ArrayList<>();
		ListView nearbyListView = (ListView) rootView.findViewById(R.id.bus_arrivals_nearby_bus_stops_listview);
		nearbyStopAdapter = new NearbyBusStopsAdapter(context, nearbyStops);
		nearbyListView.setAdapter(nearbyStopAdapter);
		nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StopInfo stopInfo = (StopInfo) nearbyStopAdapter.getItem(position);
				((MainActivity) context)
						.showFragment(BusArrivalsFragment.newInstance(stopInfo, false), true);
			}
		});

		favouriteToggle = (ToggleButton) rootView.findViewById(
				R.id.bus_arrivals_toggle_favourite_bus_stop);
		// The toggle and the refresh button stay disabled until showBusStopDetails runs with a
		// stop.
		favouriteToggle.setEnabled(false);
		favouriteToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busStop != null) {
					ToggleButton tb = (ToggleButton) view;
					if (tb.isChecked()) {
						// For example, with favouriteLimit 10 and ten stops saved, checking the
						// box is reverted and a toast is shown. Below the limit, the stop is added
						// at the index equal to the current count.
						boolean isAllowed = AppPreferences
								.getInstance().getFavouriteBusStops().size() < favouriteLimit;
						if (isAllowed) {
							AppPreferences.getInstance()
									.addFavouriteStop(busStop, AppPreferences.getInstance()
											.getFavouriteBusStops()
											.size());
						} else {
							tb.setChecked(false);
							Toast.makeText(context.getApplicationContext(),
									context.getString(R.string.limit_reached_msg),
									Toast.LENGTH_LONG).show();
						}
					} else {
						// Removal goes by stopCode, while the checked state set in
						// showBusStopDetails is looked up by busStop.key.
						AppPreferences.getInstance().removeFavouriteBusStop(busStop.stopCode);
					}
				}
			}
		});

		refreshButton = (ImageButton) rootView.findViewById(R.id.bus_arrivals_button_refresh);
		refreshButton.setEnabled(false);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Button click spam preventer
				if (SystemClock.elapsedRealtime() - lastRefreshTime < 1000) {
					return;
				}
				lastRefreshTime = SystemClock.elapsedRealtime();
				view.startAnimation(
						AnimationUtils.loadAnimation(context, R.anim.full_rotation));
				// With no network, the grid is emptied and both the error layout and the spinner
				// are hidden, so only the toast remains. The periodic refresh also comes through
				// here through performClick, so it gets the same 1000 ms guard.
				if (NetworkGpsChecker.isNetworkAvailable(context)) {
					showBusStopDetails();
				} else {
					arrivals.clear();
					arrivalsAdapter.notifyDataSetChanged();
					dataFeedErrorLayout.setVisibility(View.GONE);
					progressBarLayout.setVisibility(View.GONE);
					Toast.makeText(context,
							context.getString(R.string.error_internet_connection),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Custom touch handling for nearby layout handle
		nearbyHeader = (TextView) rootView.findViewById(R.id.bus_arrivals_nearby_bus_stops_header);
		// The "off" drawable matches the initial nearbyCollapsed value of true.
		nearbyHeader.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, getTabIconId("tab_nearby_bus_stop_off")));
		nearbyHeader.setOnTouchListener(new View.OnTouchListener() {
			// Raw screen Y at the press. Drags measure from it.
			float touchDownY = 0;
			// collapsedTranslationY is initial y position, which is the collapsed position
			float collapsedTranslationY = nearbyStopsLayout.getTranslationY();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDownY = event.getRawY();
						return true;
					case MotionEvent.ACTION_UP:
						// The panel at rest at the collapsed offset expands, and at rest at 0 it
						// collapses. The != 0 check sends a collapsed offset of 0 to the fallback
						// branch.
						if (nearbyStopsLayout.getTranslationY() != 0 && nearbyStopsLayout.getTranslationY() == collapsedTranslationY) {
							// Fully expanding bus stop list if collapsed
							nearbyStopsLayout.animate().translationY(0).setDuration(300).start();
							nearbyCollapsed = false;
							nearbyHeader.setBackground(android.support.v4.content.ContextCompat.getDrawable(context,
									getTabIconId("tab_nearby_bus_stop_on")));
						} else if (nearbyStopsLayout.getTranslationY() != collapsedTranslationY && nearbyStopsLayout.getTranslationY() == 0) {
							// Collapsing nearby stop list if expanded
							nearbyStopsLayout.animate().translationY(collapsedTranslationY).setDuration(300).start();
							nearbyCollapsed = true;
							nearbyHeader.setBackground(android.support.v4.content.ContextCompat.getDrawable(context,
									getTabIconId("tab_nearby_bus_stop_off")));
						} else {
							// Reached after a release partway through a drag. The toggle completes
							// according to the state the drag started from, so any drag finishes
							// as a full expand or collapse.
							if (nearbyCollapsed) {
								// Fully expanding bus stop list
								nearbyStopsLayout.animate().translationY(0).setDuration(300).start();
								nearbyCollapsed = false;
								nearbyHeader.setBackground(android.support.v4.content.ContextCompat.getDrawable(context,
										getTabIconId("tab_nearby_bus_stop_on")));
							} else {
								// Collapsing nearby stop list
								nearbyStopsLayout.animate().translationY(collapsedTranslationY).setDuration(300).start();
								nearbyCollapsed = true;
								nearbyHeader.setBackground(android.support.v4.content.ContextCompat.getDrawable(context,
										getTabIconId("tab_nearby_bus_stop_off")));
							}
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						// The distance is absolute, so the drag direction does not matter. For
						// example, from a collapsed offset of 400, a 150 px drag moves the panel
						// to 250, or to 150 if it started expanded.
						float dragDistance = Math.abs(touchDownY - event.getRawY());

						// Drags longer than the collapsed offset are ignored, so the panel stays
						// between 0 and that offset.
						if (dragDistance >= 0 && dragDistance <= collapsedTranslationY) {
							if (nearbyCollapsed) {
								nearbyStopsLayout.setTranslationY(collapsedTranslationY - dragDistance);
							} else {
								nearbyStopsLayout.setTranslationY(0 + dragDistance);
							}
						}
						return true;
					default:
						// Returning false leaves other touch actions, such as cancel, unconsumed.
						return false;
				}
			}
		});


		noLocationView = (ScrollView) rootView.findViewById(R.id.no_location_view);
		statusText = (TextView) rootView.findViewById(R.id.text_display);
		TextView tvFaves = (TextView) rootView.findViewById(R.id.favourite_text);
		// The two text links select bottom-navigation items by index, 3 here and 4 for search.
		tvFaves.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) context).selectTab(
						((MainActivity) context).bottomNav.getMenu()
								.getItem(3), null, false);
			}
		});
		TextView tvSearch = (TextView) rootView.findViewById(R.id.search_text);
		tvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) context).selectTab(
						((MainActivity) context).bottomNav.getMenu()
								.getItem(4), null, false);
			}
		});

		enableLocationButton = (Button) rootView.findViewById(R.id.enable_location_service);
		enableLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Holds the value from the most recent showLocationState(false). It stays false if
				// that method has never run.
				if (gpsEnabled) {
					Intent intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", BusArrivalsFragment.this.getActivity().getPackageName(), null));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					BusArrivalsFragment.this.startActivity(intent);
				} else {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					BusArrivalsFragment.this.startActivity(intent);
				}
			}
		});

		// This is done after the views exist, because onLocation may immediately start a search or
		// showBusStopDetails, which touch them.
		LocationTracker.getInstance().setCallback(this);

		return rootView;
	}

	public void showBusStopDetails() {
		// The whole method does nothing while busStop is null.
		if (busStop != null) {
			favouriteToggle.setEnabled(true);
			refreshButton.setEnabled(true);
			// Whether the stop is a favourite is looked up by key.
			if (AppPreferences.getInstance().getFavouriteBusStop(busStop.key) != null) {
				favouriteToggle.setChecked(true);
			} else {
				favouriteToggle.setChecked(false);
			}
			busStopDescriptionText.setText(busStop.description);
			busStopCodeText.setText(busStop.stopCode);
			roadNameText.setText(busStop.roadName);
			Location location = new Location("");
			location.setLatitude(busStop.latitude);
			location.setLongitude(busStop.longitude);
			// Each returned name is used as a drawable resource name, with one icon added per
			// nearby line. Old icons are removed first so a refresh does not duplicate them.
			ArrayList<String> stations = StationLocations
					.findNearbyLines(context, location);
			if (stations.isEmpty()) {
				trainStationLayout.setVisibility(View.GONE);
			} else {
				trainStationLayout.setVisibility(View.VISIBLE);
				trainStationLayout.removeAllViews();
				for (String station : stations) {
					ImageView imageView = new ImageView(context);
					int rid = context.getResources()
							.getIdentifier(station, "drawable", context.getPackageName());
					imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, rid));
					// Icons are capped at 80% of their intrinsic size. For example, a 100x60 px
					// drawable is limited to 80x48. On density 2.0 the 2 dp side margins become 4
					// px.
					int maxHeight = (int) (imageView.getDrawable()
							.getIntrinsicHeight() * 0.8);
					int maxWidth = (int) (imageView.getDrawable()
							.getIntrinsicWidth() * 0.8);
					imageView.setMaxHeight(maxHeight);
					imageView.setMaxWidth(maxWidth);
					imageView.setAdjustViewBounds(true);
					final float scale = context.getResources().getDisplayMetrics().density;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Margins are 2 dp, converted to pixels with the display density.
					params.setMargins((int) (2 * scale), 0, (int) (2 * scale), 0);
					trainStationLayout.addView(imageView, params);
				}
			}
			String distance = "";
			// Distance is shown only when location is enabled and a fix exists. Otherwise the text
			// is hidden.
			if (LocationTracker.getInstance().isLocationEnabled()) {
				if (LocationTracker.getInstance().lastLocation != null) {
					// The cast truncates, so 999.7 m shows as "999 m". Values of 1000 and above
					// show in km to one decimal: 1234 m becomes "1.2 km". Locale.US keeps the
					// decimal separator a dot.
					int rawDistance = (int) location
							.distanceTo(LocationTracker.getInstance().lastLocation);

					if (rawDistance < 1000) {
						distance = rawDistance + " m from your location";
					} else {
						distance = String.format(Locale.US, "%.1f", rawDistance / 1000f) + " km from your location";
					}
				}
			} else {
				distance = "";
			}
			if (distance.isEmpty()) {
				distanceText.setVisibility(View.GONE);
			} else {
				distanceText.setText(distance);
				distanceText.setVisibility(View.VISIBLE);
			}
			// Every call, including each periodic tick, queues a new request on RequestManager.
			String urlString = String.format(arrivalUrlFormat, busStop.stopCode);
			BusStopRequest request = new BusStopRequest(context,
					com.android.volley.Request.Method.GET,
					urlString, null, new com.android.volley.Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Clearing before parsing drops the previous rows. An empty parse leaves the
					// grid empty and shows the feed error, and the spinner is hidden either way.
					arrivals.clear();
					List<BusArrivals> parsedArrivals = BusArrivalParser.parseAllBuses(response, busStop);
					if (parsedArrivals.isEmpty()) {
						dataFeedErrorLayout.setVisibility(View.VISIBLE);
						arrivalsAdapter.notifyDataSetChanged();
					} else {
						dataFeedErrorLayout.setVisibility(View.GONE);
						arrivals.addAll(parsedArrivals);
						arrivalsAdapter.notifyDataSetChanged();
					}
					progressBarLayout.setVisibility(View.GONE);
				}
			}, new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(com.android.volley.VolleyError error) {
					// On a failed request the previous arrivals are left in the list.
					dataFeedErrorLayout.setVisibility(View.VISIBLE);
					progressBarLayout.setVisibility(View.GONE);
				}
			});

			RequestManager.getInstance(rootView.getContext())
					.addToRequestQueue(request);
		}
	}

	@Override
	public void onLocation(Location l) {
		// Fixes that arrive while the fragment is detached are ignored.
		if (getActivity() != null && isAdded()) {
			// The first fix always acts, and later fixes act only after moving more than 20 m. For
			// example, a fix 15 m away is ignored and one 25 m away reloads. In stop mode the
			// reload refreshes the details, which updates the distance text.
			if (currentLocation == null) {
				this.currentLocation = l;

				if (isBasedOnCurrentLocation) {
					loadNearbyStops(currentLocation, searchLimit, radius);
				} else {
					showBusStopDetails();
				}
			} else if (l.distanceTo(currentLocation) > 20) {
				this.currentLocation = l;

				if (isBasedOnCurrentLocation) {
					loadNearbyStops(currentLocation, searchLimit, radius);
				} else {
					showBusStopDetails();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainActivity) getActivity())
				.setTitle(getString(R.string.title_bus_arrivals));

		// Every other method here uses this context, and onCreateView depends on it being set
		// first.
		context = getContext();

		// A missing meta-data bundle raises NullPointerException, which is caught and leaves an
		// empty URL format.
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			arrivalUrlFormat = bundle.getString("BusArrivalURL");
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			arrivalUrlFormat = "";
		}

		// With no arguments the fields keep false, null and null. loadBusStop then starts nothing
		// and the spinner stays up.
		if (getArguments() != null) {
			isBasedOnCurrentLocation = getArguments().getBoolean("isBasedOnCurrentLocation");
			busStopCode = getArguments().getString("busStopCode");
			busStop = getArguments().getParcelable("busStop");
		}
		// The radius is parsed from a string resource, so a non-numeric value throws
		// NumberFormatException here.
		radius = Double.parseDouble(getResources().getString(R.string.nearbyBusStopRadius));
		searchLimit = getResources().getInteger(R.integer.search_query_limit);
		nearbyLimit = getResources().getInteger(R.integer.nearby_bus_stop_limit);
		favouriteLimit = getResources().getInteger(R.integer.favourite_bus_stop_limit);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onStart() {
		// Announcement listening is on only between onStart and onStop.
		super.onStart();
		((MainActivity) context).setAnnouncementListening(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		((MainActivity) context).setAnnouncementListening(false);
	}

	// If we start loading the fragment and we have internet, we then check whether we have fine
	// location or not. If not, we stop the loading and direct user to GPS access. If we have location,
	// we retrieve either the current location from LocationTracker or load the specific stop info
	// based on a parcelable object or bus stop code string that's previously stored.

	@Override
	public void onResume() {
		super.onResume();
		if (NetworkGpsChecker.isNetworkAvailable(context)) {
			progressBarLayout.setVisibility(View.VISIBLE);
			// Only current-location mode needs location services. Stop-based instances always show
			// the main content.
			if (isBasedOnCurrentLocation) {
				if (!LocationTracker.getInstance().isLocationEnabled()) {
					showLocationState(false);
				} else {
					showLocationState(true);
				}
			} else {
				showLocationState(true);
			}
		} else {
			// With no network, nothing is loaded, but the refresh timer below is still scheduled.
			progressBarLayout.setVisibility(View.GONE);
			Toast.makeText(context,
					context.getString(R.string.error_internet_connection),
					Toast.LENGTH_SHORT).show();
		}
		// Refresh runs every 20 s once busStop is set; a tick before that does nothing. Each call
		// to onResume() starts a new chain, which onPause() cancels.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The tick goes through performClick, so it shares the click guard, the network
				// check and the spin animation of a manual refresh.
				if (busStop != null) {
					refreshButton.performClick();
				}
				handler.postDelayed(this, 20000);
			}
		}, 20000);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment.
	 */
	interface OnBusArrivalsSelectedListener {
	}
}
