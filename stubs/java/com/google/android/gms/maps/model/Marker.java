// Stand-in for Google Maps' Marker: shown by the stand-in MapView as a small clickable image view
// (its icon, drawn above markers of lower zIndex); the map it belongs to shows its info window.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {

    /** Stand-in glue, not in the real API: the map that shows the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);

        void remove(Marker marker);
    }

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final ImageView view;
    private final Host host;
    private Object tag;

    public Marker(MarkerOptions options, ImageView view, Host host) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.view = view;
        this.host = host;
        view.setTranslationZ(options.zIndex);
        view.setContentDescription(title);
        if (options.icon != null) {
            setIcon(options.icon);
        } else {
            // Without an icon, the marker shows the system presence_online drawable, not the real
            // map's default pin.
            view.setImageResource(android.R.drawable.presence_online);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        icon.applyTo(view);
    }

    public void remove() {
        host.remove(this);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
