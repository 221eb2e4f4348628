package com.telnodex.buscaptain.shared;

import android.content.Context;

import com.a.a.a.e;
import com.a.a.a.i;
import com.a.a.k;
import com.a.a.n;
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

public class BusStopRequest extends i {

    private Context context;
    private String stopCode;

    public BusStopRequest(Context context,
                          int method,
                          String busArrivalCall,
                          JSONObject object,
                          n.b<JSONObject> responseListener,
                          n.a errorListener) {
        super(method, busArrivalCall, object, responseListener, errorListener);
        this.context = context;
        // The stop code is everything from after "BusStopCode=" to the end of the URL, including
        // any later parameters. Without that marker, indexOf gives -1 and the code starts at index
        // 11. It is used only in error logs.
        this.stopCode = busArrivalCall.substring(busArrivalCall.indexOf("BusStopCode=") + 12,
                busArrivalCall.length());
    }

    /** Parses the response body and adds the response headers under "Headers" */
    @Override
    protected n<JSONObject> a(com.a.a.i jsonResponse) {
        String strJSON = "";
        n obj;

        try {
            strJSON = new String(jsonResponse.b, e.a(jsonResponse.c, "utf-8"));

            JSONObject obj2 = new JSONObject(strJSON);
            // Response headers are added under "Headers", because BusArrivalParser reads the
            // server Date from there.
            obj2.put("Headers", new JSONObject(jsonResponse.c));
            obj = n.a(obj2, e.a(jsonResponse));
        } catch (Exception exc) {
            // The raw body is logged only when remote config enables logging. strJSON is still
            // empty if decoding failed.
            boolean enableLogging = com.google.firebase.a.a.a()
                    .a(context.getString(R.string.remote_config_enable_logging));

            if (enableLogging) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                String date = dateFormat.format(new Date());

                com.google.firebase.database.g.a().b().a("ErrorLog")
                        .a(date).a((Object) (stopCode + ": " + strJSON));
            }

            obj = n.a(new k(exc));
        }

        return obj;
    }

    @Override
    public Map<String, String> g() {
        // Sent with every request; the JSON accept header matches the parsing above.
        Map<String, String> headers = new HashMap<>();
        headers.put("accountkey", "YOUR_ACCOUNT_KEY");
        headers.put("uniqueuserid", "YOUR_UNIQUE_USER_ID");
        headers.put("accept", "application/json");
        return headers;
    }

}
