// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (2017-18 API): the settings
// object the app builds with the default Builder. The stand-in FirebaseRemoteConfig keeps it only.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    /**
     * Has no setDeveloperModeEnabled, unlike the real Builder.
     */
    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
