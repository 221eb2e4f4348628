// Stand-in for Firebase Auth's FirebaseAuth (2017-18 Android API): local anonymous sign-in with a uid
// generated once per process. As the real SDK, a newly added AuthStateListener is called once with the
// current state, and every listener again when the user signs in, always later on the main thread.
// Tests: resetForTests() signs out and drops the listeners.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    /**
     * The uid lasts only as long as the process, while the real SDK keeps the anonymous user
     * across app restarts until sign-out.
     */
    private static final String processUid = randomUid();

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp here, while the real getInstance() throws IllegalStateException if the
     * default FirebaseApp is not initialized.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in at once (getCurrentUser() is set on return); listeners hear of it on the main thread. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(processUid);
            for (AuthStateListener listener : listeners) {
                notifyLater(listener);
            }
        }
        return Tasks.forResult(new AuthResult() {
        });
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** For tests: signs out and drops every listener. The next sign-in gets the same uid. */
    public static void resetForTests() {
        synchronized (instance) {
            instance.currentUser = null;
            instance.listeners.clear();
        }
    }

    private void notifyLater(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!listeners.contains(listener)) {
                        return;
                    }
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private static String randomUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(chars.charAt(random.nextInt(chars.length())));
        }
        return uid.toString();
    }
}
