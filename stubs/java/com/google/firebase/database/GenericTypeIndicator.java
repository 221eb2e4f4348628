// Stand-in for Firebase Realtime Database's GenericTypeIndicator: names the generic type wanted from
// DataSnapshot.getValue(GenericTypeIndicator). GeoFire subclasses it anonymously for Map<String,Object>.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
