/*
 * Pages through the tutorial with a ViewPager whose page count is the length of
 * TutorialPageFragment.tutorialPages, creating each page through TutorialPageFragment.newInstance.
 * A progress bar with that count as its maximum follows the selected page. The close button
 * finishes the screen, first opening MainActivity when the launchMainActivity extra was true.
 */
package com.telnodex.buscaptain;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telnodex.buscaptain.prefs.AppPreferences;

public class TutorialActivity extends AppCompatActivity {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private ProgressBar progressBar;
    private int pageCount;

    private boolean launchMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // The splash screen sets this flag on the first launch. When it is false, closing only
            // finishes this screen.
            launchMain = intent.getExtras().getBoolean("launchMainActivity", false);
        }

        // how many pages
        pageCount = TutorialPageFragment.tutorialPages.length;

        LinearLayout exitTutorial = (LinearLayout) findViewById(R.id.btn_close_tutorial);
        exitTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(launchMain) {
                    Intent launchActivity = new Intent(v.getContext(), MainActivity.class);
                    startActivity(launchActivity);
                }
                TutorialActivity.this.finish();
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions start at 0, so the first page reads as 1 and the last as pageCount,
                // which fills the bar. onPageSelected is not called for the initial page, so the
                // bar stays at 0 until the first page change.
                progressBar.setProgress(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        int darkColor = AppPreferences.getInstance().getDarkColor();


        // The page listener reads this field only when it fires, not when it is registered, so
        // assigning it here after registration works.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // SRC_IN recolors the progress drawable with the dark color from preferences.
        progressBar.getProgressDrawable().setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        progressBar.setMax(pageCount);
    }

    /**
     * FragmentStatePagerAdapter builds pages on demand and may destroy page fragments that are off
     * screen, keeping only their saved state.
     */
    private class TutorialPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
    {
        TutorialPagerAdapter(android.support.v4.app.FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            return TutorialPageFragment.newInstance(position);
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }
    }
}
