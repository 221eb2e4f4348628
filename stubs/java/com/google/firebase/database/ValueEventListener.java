// Stand-in for Firebase Realtime Database's ValueEventListener: receives a whole node (or query
// result) as one DataSnapshot. Called on the main thread by the stand-in FirebaseDatabase.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
