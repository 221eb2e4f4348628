package com.telnodex.buscaptain.shared;

import android.content.Context;
import android.graphics.Bitmap;

import com.a.a.a.h;
import com.a.a.a.l;

public class RequestManager {

    private static RequestManager instance;
    private static Context appContext;
    private com.a.a.m requestQueue;
    private h imageLoader;

    private RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();

        imageLoader = new h(requestQueue, new h.a() {
            private final android.support.v4.i.g<String, Bitmap> cache = new android.support.v4.i.g<>(20);
        });
    }

    /**
     * Process-wide singleton. The first caller's context is kept, and contexts passed later are
     * ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    public com.a.a.m getRequestQueue() {
        if (requestQueue == null) {
            // The queue is built from the application context of the stored context.
            requestQueue = l.a(appContext.getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(com.a.a.l<T> request) {
        getRequestQueue().a(request);
    }
}
