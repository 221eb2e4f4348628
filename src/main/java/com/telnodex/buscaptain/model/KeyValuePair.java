/*
 * Holds one Firebase child as its key and string value.
 */
package com.telnodex.buscaptain.model;

public class KeyValuePair {
    public String key;
    public String value;

    public KeyValuePair(com.google.firebase.database.DataSnapshot dataSnapshot) {
        key = dataSnapshot.getKey();
        value = (String) dataSnapshot.getValue();
    }
}
