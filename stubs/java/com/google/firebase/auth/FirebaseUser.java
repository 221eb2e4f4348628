// Stand-in for Firebase Auth's FirebaseUser: the local anonymous user of the stand-in FirebaseAuth,
// known by a uid generated once per process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Nothing to refresh from a server: succeeds at once. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }
}
