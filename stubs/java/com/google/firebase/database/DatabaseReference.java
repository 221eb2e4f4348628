// Stand-in for Firebase Realtime Database's DatabaseReference: one location in the stand-in
// FirebaseDatabase's in-memory tree. Writes apply at once (and stay in memory), then attached child
// listeners are told on the main thread; the returned Task has already succeeded.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    /**
     * Never called here. GeoFire's setLocation/removeLocation (which the app does not use) pass one,
     * and the JVM cannot load GeoFire's classes unless this type exists.
     */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    /** Accepts a slash path, e.g. "UserInfo/abc/notification". */
    public DatabaseReference child(String pathString) {
        // Any characters are accepted in keys here, while the real child() throws
        // DatabaseException for '.', '#', '$', '[' or ']'.
        String joined = path.isEmpty() ? pathString : path + "/" + pathString;
        return new DatabaseReference(database, String.join("/", FirebaseDatabase.segments(joined)));
    }

    /** Stores a String, Number, Boolean, Map or List (nested as JSON); null removes the node. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
