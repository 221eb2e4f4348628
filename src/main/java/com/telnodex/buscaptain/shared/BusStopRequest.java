/*
 * Volley request for the bus APIs that returns the response body as a JSON object, with the HTTP
 * response headers added under "Headers" so the parser can find the server's Date. It sends its
 * fixed API headers with every request. When a body can't be parsed, it may log that body to
 * Firebase, tagged with the stop code cut from the URL, before reporting a ParseError.
 */
package com.telnodex.buscaptain.shared;

import android.content.Context;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.telnodex.buscaptain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class for preparing to call various Bus APIs
 */

public class BusStopRequest extends JsonObjectRequest {

    private Context context;
    private String stopCode;

    public BusStopRequest(Context context,
                          int method,
                          String busArrivalCall,
                          JSONObject object,
                          Response.Listener<JSONObject> responseListener,
                          Response.ErrorListener errorListener) {
        super(method, busArrivalCall, object, responseListener, errorListener);
        this.context = context;
        // Takes everything after the first "BusStopCode=" (12 characters) up to the end of the
        // URL, so "...BusStopCode=01012" gives "01012". It holds only the code when that parameter
        // comes last.
        this.stopCode = busArrivalCall.substring(busArrivalCall.indexOf("BusStopCode=") + 12,
                busArrivalCall.length());
    }

    /** Parses the response body and adds the response headers under "Headers" */
    @Override
    protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse networkResponse) {
        String strJSON = "";
        Response result;

        try {
            strJSON = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));

            JSONObject json = new JSONObject(strJSON);
            // Headers are added after parsing, so a body with its own "Headers" key has that key
            // overwritten.
            json.put("Headers", new JSONObject(networkResponse.headers));
            result = Response.success(json, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (Exception exc) {
            // Logging depends on a remote config flag; if decoding itself failed, strJSON is still
            // empty and only the stop code is logged.
            boolean enableLogging = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
                    .getBoolean(context.getString(R.string.remote_config_enable_logging));

            if (enableLogging) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                String date = dateFormat.format(new Date());

                com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("ErrorLog")
                        .child(date).setValue(stopCode + ": " + strJSON);
            }

            result = Response.error(new ParseError(exc));
        }

        return result;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("accountkey", "YOUR_ACCOUNT_KEY");
        headers.put("uniqueuserid", "YOUR_UNIQUE_USER_ID");
        headers.put("accept", "application/json");
        return headers;
    }

}
