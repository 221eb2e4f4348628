/*
 * Shows the settings list and turns taps on fixed row positions into actions: opening other
 * screens, flipping two display switches, clearing stored preferences after a confirmation dialog,
 * starting the tutorial, writing a feedback email or opening the app's store page. Row content
 * comes from SettingsListAdapter, so the position numbers here must match that adapter's row
 * order.
 */
package com.telnodex.buscaptain;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.telnodex.buscaptain.adapters.SettingsListAdapter;
import com.telnodex.buscaptain.dialog.ClearUserDataDialog;
import com.telnodex.buscaptain.prefs.AppPreferences;

public class SettingsFragment extends android.support.v4.app.Fragment {

    public static SettingsFragment newInstance(){
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    private SettingsListAdapter settingsAdapter;
    private Context context;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View views = inflater.inflate(R.layout.fragment_settings, container, false);

        //Settings list
        ListView settingsList = (ListView)views.findViewById(R.id.settingsList);
        // The adapter takes the context field, which is assigned in onCreate
        // below. It is null until that body has run.
        settingsAdapter = new SettingsListAdapter(context);
        settingsList.setAdapter(settingsAdapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions not listed, such as 0, 2 and 8, do nothing when tapped.
                switch (position){
                    case 1:
                        //Announcements
                        ((MainActivity)getActivity()).showFragment(AnnouncementsFragment.newInstance(), true);
                        break;

                    case 3:
                        //Preset views
                        ((MainActivity)getActivity()).showFragment(DefaultViewsFragment.newInstance(), true);
                        break;

                    case 4:
                        //Display wheelchair accessible services only
                        Switch wabSwitch = (Switch)view.findViewById(R.id.settingsSwitch);
                        // Sets the row's switch to the opposite of the stored value.
                        wabSwitch.setChecked(!AppPreferences.getInstance().isDisplayWab());
                        break;

                    case 5:
                        //Display bus type & wheelchair accessible icon
                        Switch busTypeSwitch = (Switch)view.findViewById(R.id.settingsSwitch);
                        // Same flip as above, using the bus type preference.
                        busTypeSwitch.setChecked(!AppPreferences.getInstance().isDisplayBusType());
                        break;

                    case 6:
                        //Set color theme
                        ((MainActivity)getActivity()).showFragment(ColorThemeFragment.newInstance(), true);
                        break;

                    case 7:
                        //Clear user preferences and stored information
                        FragmentManager fm = getActivity().getFragmentManager();
                        ClearUserDataDialog.newInstance(context, new ClearUserDataDialog.OnConfirmListener() {
                            @Override
                            public void confirm() {
                                // After clearing, the adapter redraws the rows so they show the
                                // reset values, and the activity reapplies its status bar colour.
                                AppPreferences.getInstance().clearPreferences();
                                settingsAdapter.notifyDataSetChanged();
                                Toast.makeText(context.getApplicationContext(), "Cleared successfully.", Toast.LENGTH_SHORT).show();
                                ((MainActivity)getActivity()).applyStatusBarColor();
                            }
                        }).show(fm, "");
                        break;

                    case 9:
                        //App tutorial
                        Intent intent = new Intent(context, TutorialActivity.class);
                        startActivity(intent);
                        break;

                    case 10:
                        //Feedback email
                        sendFeedbackEmail();
                        break;

                    case 11:
                        //Rate app
                        rateApp();
                        break;
                }
            }
        });

        settingsAdapter.notifyDataSetChanged();

        return views;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set title
        ((MainActivity)getActivity()).setTitle(getString(R.string.title_settings));

        context = getContext();
    }

    //Email generation for feedback
    protected void sendFeedbackEmail() {
        //Compose email
        String[] recipients = new String[]{"contact@mail.example"};
        // ACTION_SEND with the rfc822 type asks for apps that can send mail, with the recipient,
        // subject and body filled in.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Bus Captain app (Android)");
        intent.putExtra(Intent.EXTRA_TEXT, "I have some feedback to share.");

        try {
            // The chooser lists every app that can handle the intent. If none can, startActivity
            // throws ActivityNotFoundException and a toast says so.
            Intent chooser = Intent.createChooser(intent, "Choose an email client: ");
            startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            //Cannot send email. No mail client installed.
            Toast.makeText(getActivity(), "No email client installed.", Toast.LENGTH_LONG).show();
        }
    }

    //Show rating on Google Play Store for app
    protected void rateApp(){
        // Tries the store app through its market scheme first. When no app handles that, it falls
        // back to the store's web page in a browser.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent inPlayStore = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(inPlayStore);
        } catch(ActivityNotFoundException e ) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
