// Stand-in for Firebase Auth's AuthResult: the result of the stand-in FirebaseAuth.signInAnonymously().
// The app reads nothing from it, so it has no members here.
package com.google.firebase.auth;

public interface AuthResult {
}
