/*
 * Hosts the app's screens under a bottom navigation bar and keeps a separate fragment stack for
 * each tab in tabStacks, keyed by menu item. selectTab resets or rebuilds the current tab's stack
 * and can push an arrivals or announcements screen on top of it. showFragment pushes a screen and
 * swaps the main container, while popFragment and onBackPressed walk back down the stack and fall
 * back to the home tab. onCreate binds the views through the overridden setContentView before it
 * reads bottomNav, then signs in to Firebase, builds the tab stacks and routes the launch intent
 * to a tab; onNewIntent routes later intents the same way. The activity also drives the
 * latest-announcement banner from a Firebase child listener, an ad banner, location updates across
 * pause and resume, and a rating prompt based on a launch count.
 */
package com.telnodex.buscaptain;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telnodex.buscaptain.dialog.RateAppDialog;
import com.telnodex.buscaptain.model.Announcement;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.LocationTracker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class MainActivity extends AppCompatActivity implements BusArrivalsFragment.OnBusArrivalsSelectedListener {

    protected TextView topBarText;
    protected ImageButton topBarMapButton, topBarRefreshButton;
    protected BottomNavigationView bottomNav;
    /**
     * The tab whose stack showFragment and popFragment work on. It is null until the first
     * selectTab.
     */
    protected MenuItem currentTab;

    /**
     * Holds one stack per bottom-nav item. The first element is the tab's root screen and the top
     * is the screen on display, so a stack of size 1 means the tab is at its root.
     */
    protected Map<MenuItem,Stack<android.support.v4.app.Fragment>> tabStacks;
    private RelativeLayout topBar;
    private AdView adView;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private Query announcementQuery;
    private ChildEventListener announcementListener;
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private TextView announcementView;
    /**
     * Lets the ad listener change the banner's visibility only when the loaded state actually
     * flips.
     */
    private boolean adLoaded = false;
    private View announcementLine;
    /**
     * Becomes true on the first auth callback that has a user, so the tab reload inside that
     * callback happens at most once per activity instance.
     */
    private boolean signedIn = false;

    private void setCurrentTab(MenuItem item) {
        currentTab = item;
    }

    /**
     * Acts only on a tab view of type MenuView.ItemView. It drops the label group, scales the icon and moves the
     * label's height into the top and bottom padding.
     */
    private void adjustTabLayout(View bottomMenuItemView) {
        if(bottomMenuItemView != null) {
            if(bottomMenuItemView instanceof android.support.v7.view.menu.MenuView.ItemView) {
                ViewGroup menuItemView = (ViewGroup) bottomMenuItemView;
                int labelHeight = 0;
                for(int i=0; i<menuItemView.getChildCount(); i++) {
                    View childView = menuItemView.getChildAt(i);
                    if(childView instanceof ViewGroup) { // removes tab label and increases padding
                        labelHeight = childView.getHeight();
                        menuItemView.removeViewAt(i);
                    }

                    if(childView instanceof ImageView) {
                        // increase icon size slightly
                        ViewGroup.LayoutParams params = childView.getLayoutParams();
                        // The factor is applied to the current size and truncated by the int cast. For
                        // example, 24 becomes 36 and 25 becomes 37.
                        double iconScale = 1.5;
                        params.height = (int) (iconScale * params.height);
                        params.width = (int) (iconScale * params.width);
                        childView.setLayoutParams(params);
                    }
                }

                // Each padding becomes the average of the old padding and the removed label
                // height. For example, top 8 with a label of 16 gives 12. With no ViewGroup child,
                // labelHeight stays 0.
                menuItemView.setPadding(bottomMenuItemView.getPaddingLeft(), (menuItemView.getPaddingTop() + labelHeight)/2, bottomMenuItemView.getPaddingRight(), (labelHeight + menuItemView.getPaddingBottom())/2);
            }
        }
    }



    /**
     * Needs bottomNav to be bound, so it runs after setContentView. The keys are the menu's
     * MenuItem objects, and later lookups pass items taken from the same menu.
     */
    private void initTabStacks() {
        tabStacks = new HashMap<>();

        for(int i=0; i<bottomNav.getMenu().size(); i++) {
            tabStacks.put(bottomNav.getMenu().getItem(i), new Stack<android.support.v4.app.Fragment>());
        }
    }

    /**
     * Runs from onResume once the launch counter has reached min_app_launch_counter. On the first
     * check it records the installed version name. If rating is required and the stored version
     * differs from the installed one, it resets the rated flag and the launch counter and stores
     * the new version. The dialog appears when the counter equals the minimum exactly and the
     * rated flag is 0.
     */
    private void checkRateApp() {
        String nowVersionName = "", oldVersionName = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            if(AppPreferences.getInstance().getAppVersionName().isEmpty()) {
                // Version name not yet saved on first run
                AppPreferences.getInstance().setAppVersionName(pinfo.versionName);
            }

            nowVersionName = pinfo.versionName;
            oldVersionName = AppPreferences.getInstance().getAppVersionName();

        }catch (PackageManager.NameNotFoundException e) {
            // On failure both names stay empty, compare equal, and no reset happens.
            Log.e("RateApp", e.getMessage());
        }

        boolean requireRating = getResources().getBoolean(R.bool.require_rating);
        // After a reset the counter is 0, so the prompt waits until onResume has counted back up.
        // For example, with a minimum of 5, the next five resumes raise the counter to 5 and the
        // sixth resume shows the prompt.
        if(!oldVersionName.equalsIgnoreCase(nowVersionName) && requireRating) {
            // version name changed since last update (if rate not disabled)
            AppPreferences.getInstance().setAppHasRate(0);
            AppPreferences.getInstance().setAppLaunchCounter(0);
            AppPreferences.getInstance().setAppVersionName(nowVersionName);
        }

        int hasRateApp = AppPreferences.getInstance().getAppHasRate();

        // onResume stops incrementing at the minimum, so the counter stays equal to it. The prompt
        // then shows on each resume for as long as the rated flag remains 0.
        if (AppPreferences.getInstance().getAppLaunchCounter() == this.getResources().getInteger(R.integer.min_app_launch_counter) && hasRateApp == 0) {

            // Rate this app's prompt
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            RateAppDialog dialogFragment = RateAppDialog.newInstance(this);
            dialogFragment.show(fm, "RateAppDialog");
        }
    }

    /**
     * Hides the per-screen top-bar items (the announcement banner and its line, and the map and
     * refresh buttons), so the incoming screen starts from a bare bar and must show its own. With
     * addToStack, currentTab must already be set, because the stack is looked up by that key.
     */
    public void showFragment(android.support.v4.app.Fragment fragment, boolean addToStack) {
        // hide fragment specific top bar views default
        announcementView.setVisibility(View.GONE);
        announcementLine.setVisibility(View.GONE);
        topBarMapButton.setVisibility(View.INVISIBLE);
        topBarRefreshButton.setVisibility(View.INVISIBLE);
        if(addToStack) {
            tabStacks.get(currentTab).push(fragment);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes the screen currently in main_container and tags the new one with its
        // class's simple name. The removed fragment object stays in the tab stack, so popFragment
        // or selectTab can show it again.
        transaction.replace(R.id.main_container, fragment, fragment.getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * Arrivals and favourites always start from a fresh root. Other tabs reuse their existing root
     * and drop everything above it. Extra screens from zoomToStopCode and showAnnouncements are pushed
     * after the root. showAnnouncements is unboxed, so it must not be null.
     */
    protected void selectTab(MenuItem item, String zoomToStopCode, Boolean showAnnouncements) {

        item.setChecked(true);
        setCurrentTab(item);

        if(item.getItemId() == R.id.tab_bus_arrivals) {
            tabStacks.get(currentTab).clear();
            // A preference value of 1 makes the map the arrivals tab's root; any other value uses
            // the arrivals list with no stop.
            if(AppPreferences.getInstance().getDefaultHomeView() == 1) {
                showFragment(BusStopMapFragment2.newInstance(),true);
            } else {
                showFragment(BusArrivalsFragment.newInstance((StopInfo) null,true),true);
            }
        } else if(item.getItemId() == R.id.tab_favourites) {
            tabStacks.get(currentTab).clear();
            showFragment(FavouritesFragment.newInstance(),true);

        } else {
            // An empty stack means the tab has no root yet, so its root is created and pushed. An
            // id that is not in this switch leaves the container as it was.
            if(tabStacks.get(currentTab).size() < 1) {
                switch (item.getItemId()) {
                    case R.id.tab_search:
                        showFragment(SearchFragment.newInstance(),true);
                        break;
                    case R.id.tab_notifications:
                        showFragment(NotificationsFragment.newInstance(),true);
                        break;
                    case R.id.tab_settings:
                        showFragment(SettingsFragment.newInstance(),true);
                        break;
                }
            } else {
                Stack<android.support.v4.app.Fragment> fragmentStack = tabStacks.get(currentTab);
                // Drops every screen above the root, then shows the root without pushing it again,
                // since it is already the first element.
                while(fragmentStack.size() > 1) {
                    fragmentStack.pop();
                }
                showFragment(tabStacks.get(currentTab).firstElement(),false);
            }

        }

        // Each extra screen is committed as its own transaction and pushed above the root, so back
        // returns to the root. When both are set, announcements ends up on top of the stop's
        // arrivals.
        if(zoomToStopCode != null) {
            showFragment(BusArrivalsFragment.newInstance(zoomToStopCode,false),true);
        }

        if(showAnnouncements) {
            showFragment(AnnouncementsFragment.newInstance(), true);
        }


    }

    /**
     * enable is unboxed, so a null argument throws. Turning listening off also hides the banner
     * and its line, so an old announcement does not stay on screen.
     */
    public void setAnnouncementListening(Boolean enable) {
        if(enable) {
            announcementQuery.addChildEventListener(announcementListener);
        } else {
            announcementView.setVisibility(View.GONE);
            announcementLine.setVisibility(View.GONE);
            announcementQuery.removeEventListener(announcementListener);
        }
    }

    public void setTitle(String text) {
        topBarText.setText(text);
    }


    /**
     * Reads the element below the top before popping, which gives the screen to return to. With
     * one screen or none, the stack and the container are left alone and only the top-bar items
     * are hidden.
     */
    public void popFragment() {
        announcementView.setVisibility(View.GONE);
        announcementLine.setVisibility(View.GONE);
        topBarMapButton.setVisibility(View.INVISIBLE);
        topBarRefreshButton.setVisibility(View.INVISIBLE);
        Stack<android.support.v4.app.Fragment> fragmentStack = tabStacks.get(currentTab);
        if(fragmentStack.size() > 1) {
            android.support.v4.app.Fragment previous = fragmentStack.elementAt(fragmentStack.size()-2);
            fragmentStack.pop();
            if (previous != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.main_container, previous, previous.getClass().getSimpleName());
                transaction.commit();
            }
        }
    }

    /**
     * Both the window's status bar and the top bar take the dark color stored in preferences.
     */
    public void applyStatusBarColor() {
        // tint the status bar and top bar with the dark theme color
        getWindow().setStatusBarColor(AppPreferences.getInstance().getDarkColor());
        topBar.setBackgroundColor(AppPreferences.getInstance().getDarkColor());
    }

    @Override
    public void onBackPressed() {
        // At a tab's root, back first goes to the home tab chosen by the default start view
        // (favourites for 1, arrivals otherwise) and leaves the activity only when that tab is
        // already showing. Menu index 3 must be favourites and index 2 arrivals for these calls to
        // match homeTabId.
        if(tabStacks.get(currentTab).size() <= 1) {
            int homeTabId = R.id.tab_bus_arrivals;
            if(AppPreferences.getInstance().getDefaultStartView() == 1) {
                homeTabId = R.id.tab_favourites;
            }
            if(currentTab.getItemId() != homeTabId) {
                if(homeTabId == R.id.tab_favourites) {
                    selectTab(bottomNav.getMenu().getItem(3), null, false);
                } else {
                    selectTab(bottomNav.getMenu().getItem(2), null, false);
                }

            } else {
                super.onBackPressed();
            }
        } else {
            popFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the fragment manager from restoring saved fragments, so every create
        // starts with empty tab stacks and builds its screens from the intent.
        super.onCreate(null);

        // The overridden setContentView binds the top bar, banner, ad view and bottomNav.
        // applyStatusBarColor, initTabStacks and selectTab below all rely on those fields.
        setContentView(R.layout.activity_main);

        // Init AppPreferences
        AppPreferences.getInstance().init(getApplicationContext());

        // Both calls complete asynchronously. authListener, registered in onStart, acts once a
        // user is present.
        auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();
        if (firebaseUser != null) {
            firebaseUser.reload();
        } else {
            auth.signInAnonymously();
        }

        /**
         * Firebase authentication listener
         */
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                FirebaseUser user = auth.getCurrentUser();
                if(user != null) {
                    // Each signed-in user gets a record under UserInfo keyed by uid.
                    DatabaseReference refUser = FirebaseDatabase.getInstance().getReference().child("UserInfo/"+user.getUid());

                    // The pattern gives the date, a literal T, 24-hour time and a numeric zone
                    // offset such as +0000. The US locale keeps the digits ASCII.
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                    String sDate2 = dateFormat2.format(new Date());
                    refUser.child("lastLogin").setValue(sDate2);

                    refUser.child("token").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // The token from preferences is written only when the user record has
                            // none, so a token already in the database is not overwritten here.
                            if(!snapshot.exists()) {
                                // message token is null
                                String token = AppPreferences.getInstance().getFirebaseToken();
                                refUser.child("token").setValue(token);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });

                    // Keeps this user's node cached locally and updated while the app runs.
                    refUser.keepSynced(true);
                    // The listener can fire before any tab has been selected, and in that case
                    // currentTab is still null. A screen pushed over the tab's root (a stop from
                    // the launch intent) stays. Only the first signed-in call reloads the tab; the
                    // calls on each later onStart keep the screen as the user left it.
                    if(currentTab != null && !signedIn && tabStacks.get(currentTab).size() <= 1) {
                        selectTab(currentTab,null,false);
                    }
                    signedIn = true;
                }
            }
        };

        // Key order with limitToLast(1) keeps only the highest key in view. onChildAdded fires for
        // that child when listening starts, and again whenever a higher key is added.
        announcementQuery = FirebaseDatabase.getInstance().getReference().child("Announcement").orderByKey().limitToLast(1);

        // Uses topBar, so it must come after setContentView.
        applyStatusBarColor();

        // Must come before any selectTab, which indexes tabStacks.
        initTabStacks();

        // Init location tracker
        LocationTracker.getInstance().init(getApplicationContext());

        // Bundle data
        Intent intent = getIntent();
        // announcementType opens the home tab with Announcements on top. stopCode opens that
        // stop's arrivals. If both are present, the second selectTab rebuilds the home tab again.
        // With neither, the app opens as a plain launch does.
        if (intent.getStringExtra("stopCode") != null || intent.getStringExtra("announcementType") != null) {
            // View in real-time announcements
            String announcementType = intent.getExtras().getString("announcementType");
            if(announcementType != null) {
                if(AppPreferences.getInstance().getDefaultStartView() == 1) {
                    // Index 3 is the favourites item and index 2 the arrivals item, chosen by the
                    // default start view.
                    selectTab(bottomNav.getMenu().getItem(3),null,true);
                } else {
                    selectTab(bottomNav.getMenu().getItem(2),null,true);
                }
            }

            // getExtras cannot be null here, because at least one of the two extras was found
            // above.
            String zoomToStopCode = intent.getExtras().getString("stopCode");
            if(zoomToStopCode != null) {
                if(AppPreferences.getInstance().getDefaultStartView() == 1) {
                    selectTab(bottomNav.getMenu().getItem(3),zoomToStopCode,false);
                } else {
                    selectTab(bottomNav.getMenu().getItem(2),zoomToStopCode,false);
                }

            }
        } else {
            // just open app
            if(AppPreferences.getInstance().getDefaultStartView() == 1) {
                selectTab(bottomNav.getMenu().getItem(3),null,false);
            } else {
                selectTab(bottomNav.getMenu().getItem(2),null,false);
            }
        }

        // Subscribes this install to the trainAlert messaging topic.
        FirebaseMessaging.getInstance().subscribeToTopic("trainAlert");


        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // Uses default settings. Values fall back to remote_config_defaults until a fetch is
        // activated.
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // activate fetched remote config values once the fetch succeeds
        remoteConfig.fetch().addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values take effect only after activateFetched, and only when the
                    // fetch succeeded; otherwise the earlier values stay.
                    remoteConfig.activateFetched();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the activity goes away.
        adView.destroy();
        super.onDestroy();
    }


    /**
     * Routes announcementType and stopCode the same way onCreate does. An intent with extras but
     * neither key changes nothing, and getIntent still returns the original intent because
     * setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Bundle data
        if (intent.getExtras() != null) {
            // View in real-time announcements
            String announcementType = intent.getExtras().getString("announcementType");
            if(announcementType != null) {
                if(AppPreferences.getInstance().getDefaultStartView() == 1) {
                    selectTab(bottomNav.getMenu().getItem(3),null,true);
                } else {
                    selectTab(bottomNav.getMenu().getItem(2),null,true);
                }
            }

            String zoomToStopCode = intent.getExtras().getString("stopCode");
            if(zoomToStopCode != null) {
                if(AppPreferences.getInstance().getDefaultStartView() == 1) {
                    selectTab(bottomNav.getMenu().getItem(3),zoomToStopCode,false);
                } else {
                    selectTab(bottomNav.getMenu().getItem(2),zoomToStopCode,false);
                }

            }
        }
    }

    @Override
    public void onPause() {
        // Location updates stop only when the tracker's client is connected; onResume restarts
        // them under the same condition.
        adView.pause();
        super.onPause();
        if(LocationTracker.getInstance().googleApiClient.isConnected()) {
            LocationTracker.getInstance().stopUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();

        // Counts resumes up to min_app_launch_counter and then stops counting. From then on, each
        // resume goes through checkRateApp instead.
        int appLaunchCount = AppPreferences.getInstance().getAppLaunchCounter();
        if (appLaunchCount < this.getResources().getInteger(R.integer.min_app_launch_counter)) {
            AppPreferences.getInstance().setAppLaunchCounter(appLaunchCount+1);
        } else {
            checkRateApp();
        }

        // The requestingUpdates check keeps a second start from being issued while updates are
        // already running.
        if (LocationTracker.getInstance().googleApiClient.isConnected() && !LocationTracker.getInstance().requestingUpdates) {
            LocationTracker.getInstance().startUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls the listener as soon as it is added, so the auth callback runs on every
        // start as well as on sign-in changes. Removing it in onStop means no callbacks reach a
        // stopped activity.
        auth.addAuthStateListener(authListener);
    }


    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    /**
     * Called from onCreate. After inflating the layout it binds every view field, builds the
     * announcement listener without attaching it, starts the ad request and configures the bottom
     * bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);


        announcementView = (TextView) findViewById(R.id.announcement_view);
        announcementView.setVisibility(View.GONE);
        announcementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner pushes the full announcements list onto the current tab.
                showFragment(AnnouncementsFragment.newInstance(), true);
            }
        });

        announcementLine = findViewById(R.id.announcement_view_line);
        announcementLine.setVisibility(View.GONE);

        announcementListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Each added child becomes an Announcement and is shown only while its whole-hour
                // age is below announcement_banner_ttl. An older child hides the banner instead.
                if(snapshot.exists()) {
                    Announcement item = new Announcement(snapshot);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
                    Date now = Calendar.getInstance().getTime();
                    long diff = (now.getTime() - item.time.getTime()) / 1000 / 60 / 60; // hours since the announcement

                    if(diff < getResources().getInteger(R.integer.announcement_banner_ttl)) {
                        String bannerText = dateFormat.format(item.time) + ": " + item.message;
                        int boldTill = bannerText.lastIndexOf(": ");
                        Spannable spannable = new SpannableString(bannerText);
                        // The bold span covers the time and the colon. For "9:05 AM: Road closed",
                        // lastIndexOf returns 7 and the span ends at 8, so "9:05 AM:" is bold.
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, boldTill+1, 0);
                        announcementView.setText(spannable);
                        announcementView.setVisibility(View.VISIBLE);
                        announcementLine.setVisibility(View.VISIBLE);
                    } else {
                        announcementView.setVisibility(View.GONE);
                        announcementLine.setVisibility(View.GONE);
                    }
                }



            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }
        };

        // The ads SDK is initialized with the app id before the first ad request below.
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_mob_app_id));
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Code to be executed when an ad finishes loading.
                if(!adLoaded) {
                    adLoaded = true;
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Code to be executed when an ad request fails.
                // not display ad banner
                if(adLoaded) {
                    adLoaded = false;
                    adView.setVisibility(View.GONE);
                }
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);


        topBar = (RelativeLayout) findViewById(R.id.topbar);
        topBarText = (TextView) findViewById(R.id.topbar_text);
        topBarMapButton = (ImageButton) findViewById(R.id.topbar_map);
        topBarRefreshButton = (ImageButton) findViewById(R.id.topbar_refresh);

        bottomNav = (BottomNavigationView) findViewById(R.id.btm_nav_bar);
        // A null tint list draws the icons in their own colors.
        bottomNav.setItemIconTintList(null);

        // all icons padding and resize bottom navigation bar
        ViewGroup menuItemSettings = (ViewGroup) bottomNav.findViewById(R.id.tab_settings);
        // Each tab view is looked up by its menu id and reshaped by adjustTabLayout. Views that
        // are not MenuView.ItemView are left alone.
        adjustTabLayout(menuItemSettings);
        ViewGroup menuItemNotifications = (ViewGroup) bottomNav.findViewById(R.id.tab_notifications);
        adjustTabLayout(menuItemNotifications);
        ViewGroup menuItemArrivals = (ViewGroup) bottomNav.findViewById(R.id.tab_bus_arrivals);
        adjustTabLayout(menuItemArrivals);
        ViewGroup menuItemFavourites = (ViewGroup) bottomNav.findViewById(R.id.tab_favourites);
        adjustTabLayout(menuItemFavourites);
        ViewGroup menuItemSearch = (ViewGroup) bottomNav.findViewById(R.id.tab_search);
        adjustTabLayout(menuItemSearch);


        // disable the shifting animation of the bottom navigation bar
        android.support.design.internal.BottomNavigationMenuView menuView = (android.support.design.internal.BottomNavigationMenuView) bottomNav.getChildAt(0);
        // mShiftingMode is a private field of the support library's menu view and is set through
        // reflection. If the field is missing or cannot be accessed, the error is logged and the
        // bar keeps its default shifting.
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                android.support.design.internal.BottomNavigationItemView item = (android.support.design.internal.BottomNavigationItemView) menuView.getChildAt(i);
                // Shifting is also turned off on each item view.
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }




        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Every tap runs selectTab, including a tap on the tab already selected, so
                // tapping it again returns that tab to its root.
                selectTab(item, null,false);

                return true;
            }
        });


    }
}
