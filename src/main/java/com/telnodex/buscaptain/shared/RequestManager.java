/*
 * Process-wide holder of one Volley request queue and one image loader, both created on the first
 * getInstance call.
 */
package com.telnodex.buscaptain.shared;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestManager instance;
    private static Context appContext;
    private com.android.volley.RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default size counts entries, so this holds up to 20 bitmaps keyed by URL
            // and drops the least recently used.
            private final android.support.v4.util.LruCache<String, Bitmap> cache = new android.support.v4.util.LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized so two threads can't create two instances; once the instance exists, the
     * context argument is ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    public com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue holds no activity or service
            // context.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> request) {
        getRequestQueue().add(request);
    }
}
