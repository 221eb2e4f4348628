/*
 * Launches the app along its real start path and reports what it reaches. It first starts the
 * arrival server, puts the device near the seed stops and refreshes the messaging token once. It
 * then launches SplashActivity and keeps launching whichever activity each one starts until
 * MainActivity is reached, granting the location permission when asked and closing the tutorial.
 * Once Main is up it reports the location again, waits for the nearest stop's arrivals and lets
 * things settle. Finally it prints the visible texts and tries to save a picture of the screen.
 */
package com.telnodex.buscaptain;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.telnodex.buscaptain.shared.MyFirebaseInstanceIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.BusArrivalServer;

/**
 * The start: runs the app as Android would, with Robolectric as the host. Not a test: the README's
 * start command runs it. It plays the host's part only (the arrival server, a device location near
 * the seed stops, the permission answer, the first token refresh) and follows the activities the
 * app starts, then prints the texts on the screen it reaches and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** The next activity the app started (the permission prompt is the host's, not one). */
    private static Intent nextActivity(Activity activity) {
        // Intents with no component, such as the permission request, are skipped; null means no
        // further activity was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Same port as AppRunner's per-test start of the server.
        BusArrivalServer.start(18080);
        AppRunner.setDeviceLocation(app, AppRunner.DEVICE_LAT, AppRunner.DEVICE_LNG);
        // The token refresh callback is invoked directly once, before any activity runs.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        Activity activity = AppRunner.launch(SplashActivity.class, null);
        while (!(activity instanceof MainActivity)) {
            // A pending permission request is answered at once. The grant result 0 equals
            // PackageManager.PERMISSION_GRANTED, and the request code passed is 0.
            if (shadowOf(activity).getLastRequestedPermission() != null) {
                System.out.println("The app asks for the location permission: granted.");
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                activity.onRequestPermissionsResult(0,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
            }
            Intent next = nextActivity(activity);
            // The tutorial is the only activity left without a next activity, so its close button
            // is tapped to produce one.
            if (next == null && activity instanceof TutorialActivity) {
                System.out.println("Tutorial shown; its close button is tapped.");
                activity.findViewById(R.id.btn_close_tutorial).performClick();
                next = nextActivity(activity);
            }
            System.out.println("Started: " + next.getComponent().getShortClassName());
            // The class is loaded by the intent's name and launched with that same intent, so its
            // extras reach the activity.
            activity = AppRunner.launch(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }

        // The device reports its position again, now that the app listens.
        AppRunner.setDeviceLocation(app, AppRunner.DEVICE_LAT, AppRunner.DEVICE_LNG);
        TextView stopName = activity.findViewById(R.id.bus_arrivals_bus_stop_description);
        AppRunner.idleUntil("the nearest stop's arrivals", () -> stopName.getText().length() > 0);
        // Fifty idle passes 20 ms apart, about a second, let late responses and redraws settle
        // before the screen is read.
        for (int i = 0; i < 50; i++) {
            AppRunner.idle();
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("On the screen:");
        AppRunner.visibleTexts(screen).forEach(text -> System.out.println("  " + text));
        try {
            // The bitmap takes the laid-out size of the decor view; drawing relies on the native
            // graphics mode set on the class.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
}
