// Stand-in for Firebase Realtime Database's DatabaseError: the error passed to onCancelled. The
// in-memory stand-in cancels a listener only on a path a test denied; GeoFire builds one from an exception.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(String.valueOf(e.getMessage()));
    }

    static DatabaseError permissionDenied() {
        return new DatabaseError("Permission denied");
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
