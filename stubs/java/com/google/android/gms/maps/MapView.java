// Stand-in for Google Maps' MapView: a plain FrameLayout, no tiles drawn. Its GoogleMap shows the
// markers, the info window and the my-location button as child views.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the real MapView, getMapAsync does not need onCreate to have been forwarded first: the
 * first call makes the map, and every later call passes the same GoogleMap.
 */
public class MapView extends FrameLayout {

    final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // With nothing rendered, the lifecycle calls have no work beyond dropping pending callbacks
    // when the view is destroyed.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        handler.post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map != null) {
            map.positionViews();
        }
    }
}
