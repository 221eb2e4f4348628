// Stand-in for Google Maps' GoogleMap: no tiles or drawing. It keeps the camera and the markers and
// calls the listeners the app sets, on the main thread. In its MapView each marker is a small
// clickable image view, placed linearly around the camera target (256 dp per 360 degrees at zoom 0);
// a tap on it is a marker click; the info window is the view the app's InfoWindowAdapter makes, and
// a tap on it is an info window click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {

    private final MapView view;
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private final ImageView myLocationButton;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean myLocationEnabled;
    private Marker infoMarker;
    private View infoView;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMarkerClickListener markerClickListener;

    private final Runnable cameraIdle = () -> {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    };

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void remove(Marker marker) {
            ImageView markerView = markers.remove(marker);
            if (markerView != null) {
                view.removeView(markerView);
            }
            if (marker == infoMarker) {
                hideInfoWindow();
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
        myLocationButton = new ImageView(view.getContext());
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setTranslationZ(20000f);
        myLocationButton.setOnClickListener(v -> onMyLocationButton());
        view.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public final Marker addMarker(MarkerOptions options) {
        ImageView markerView = new ImageView(view.getContext());
        final Marker marker = new Marker(options, markerView, host);
        markerView.setOnClickListener(v -> onMarkerTap(marker));
        markers.put(marker, markerView);
        view.addView(markerView, wrapContent());
        return marker;
    }

    public final void clear() {
        for (ImageView markerView : markers.values()) {
            view.removeView(markerView);
        }
        markers.clear();
        hideInfoWindow();
    }

    public final void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            camera = CameraPosition.fromLatLngZoom(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        } else {
            // The zoom at which the bounds, with the padding round them, just fill the padded map.
            float density = view.getResources().getDisplayMetrics().density;
            double width = (width() - paddingLeft - paddingRight - 2 * update.padding) / density;
            double height = (height() - paddingTop - paddingBottom - 2 * update.padding) / density;
            double lngSpan = update.bounds.northeast.longitude - update.bounds.southwest.longitude;
            double latSpan = update.bounds.northeast.latitude - update.bounds.southwest.latitude;
            double zoom = Math.log(Math.min(width / lngSpan, height / latSpan) * 360 / 256) / Math.log(2);
            camera = CameraPosition.fromLatLngZoom(update.bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
        }
        positionViews();
        // As on the real map, the idle listener runs once after the last move.
        view.handler.removeCallbacks(cameraIdle);
        view.handler.post(cameraIdle);
    }

    public final void animateCamera(CameraUpdate update) {
        // Nothing is drawn, so there are no frames to animate: the camera lands at once.
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * No location permission is checked here, while the real map throws SecurityException when no
     * location permission is granted and also draws the device's position.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Padding moves only the marker layout and the bounds fit here, while the real map also moves
     * its controls, and this my-location button stays at the top end corner.
     */
    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        positionViews();
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    void updateMyLocationButton() {
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled ? View.VISIBLE : View.GONE);
    }

    /** Places the marker views and the info window for the current camera. */
    void positionViews() {
        // Latitude is scaled like longitude, here and in moveCamera's bounds fit, while the real
        // map uses Web Mercator, where north-south distances stretch away from the equator, so far
        // markers sit closer here.
        double scale = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom) / 360;
        float centreX = paddingLeft + (width() - paddingLeft - paddingRight) / 2f;
        float centreY = paddingTop + (height() - paddingTop - paddingBottom) / 2f;
        for (Map.Entry<Marker, ImageView> entry : markers.entrySet()) {
            LatLng position = entry.getKey().getPosition();
            ImageView markerView = entry.getValue();
            float x = centreX + (float) ((position.longitude - camera.target.longitude) * scale);
            float y = centreY - (float) ((position.latitude - camera.target.latitude) * scale);
            // The icon stands on its point (bottom centre), the info window just above it.
            markerView.setTranslationX(x - markerView.getMeasuredWidth() / 2f);
            markerView.setTranslationY(y - markerView.getMeasuredHeight());
            if (entry.getKey() == infoMarker) {
                infoView.setTranslationX(x - infoView.getMeasuredWidth() / 2f);
                infoView.setTranslationY(y - markerView.getMeasuredHeight() - infoView.getMeasuredHeight());
            }
        }
    }

    /** A marker or info window is drawn at its own size, placed by its translation. */
    private static FrameLayout.LayoutParams wrapContent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Before layout the display size is used, so a bounds move still works, whereas the real map
     * throws IllegalStateException for newLatLngBounds before the map has a size.
     */
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private void onMarkerTap(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            // The real map's default: centre on the marker and open its info window.
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /**
     * The fallback reads only the GPS provider's last fix and does nothing when there is none,
     * whereas the real button uses the map's own location layer.
     */
    private void onMyLocationButton() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        // The real map's default: centre on the device's location.
        Location location = ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    private void showInfoWindow(final Marker marker) {
        if (!markers.containsKey(marker)) {
            return;
        }
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            // Default frame round the adapter's contents, or round the title and snippet; a marker
            // with neither has no info window.
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() == null) {
                return;
            }
            if (contents == null) {
                TextView text = new TextView(view.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        // The window stays a live view, so clickable views inside it take their own taps, whereas
        // the real map draws it as a still image and reports only clicks on the whole window.
        window.setTranslationZ(10000f);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoMarker = marker;
        infoView = window;
        view.addView(window, wrapContent());
        positionViews();
    }

    private void hideInfoWindow() {
        if (infoView != null) {
            view.removeView(infoView);
        }
        infoMarker = null;
        infoView = null;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
