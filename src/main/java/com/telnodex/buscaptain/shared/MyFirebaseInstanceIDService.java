/*
 * Records each refreshed Firebase instance ID token: the first goes into preferences, and later
 * ones go to NotificationStore.
 */
package com.telnodex.buscaptain.shared;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telnodex.buscaptain.prefs.AppPreferences;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /** Stores the refreshed instance ID token */
    @Override
    public void onTokenRefresh() {
        // The preferences singleton is initialised with the application context here, before it is
        // read.
        AppPreferences.getInstance().init(getApplicationContext());

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (AppPreferences.getInstance().hasNoFirebaseToken()) {
            AppPreferences.getInstance().setFirebaseToken(refreshedToken);
        } else {
            NotificationStore.getInstance().saveToken(refreshedToken);
        }
    }
}
