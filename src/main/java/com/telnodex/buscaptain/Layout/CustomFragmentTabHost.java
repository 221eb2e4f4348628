/*
 * Restyles each tab indicator as it is added: fixed 44dp height, title not in all caps, a
 * theme-specific background drawable and a ripple tinted with the preference dark colour. The
 * theme number is read from AppPreferences when the field initialisers run, which is after super()
 * and before each constructor body, so the constructors can build the drawable name
 * "tabhost_indicator_bg_" plus that number. getIdentifier gives 0 if no drawable has that name.
 * addTab calls super first, so the new tab's indicator is already the last child of the tab widget
 * when it is styled.
 */
package com.telnodex.buscaptain.Layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.telnodex.buscaptain.prefs.AppPreferences;

public class CustomFragmentTabHost extends FragmentTabHost {

    private int tintColor;
    private ColorStateList tintList;
    private int[] backgroundAttrs;
    private int[][] stateSpecs;
    private Integer themeId = AppPreferences.getInstance().getColorNum();
    private int indicatorBackground;

    public CustomFragmentTabHost(Context context) {
        super(context);
        indicatorBackground = context.getResources().getIdentifier("tabhost_indicator_bg_" + themeId.toString(), "drawable", context.getPackageName());
    }

    public CustomFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorBackground = context.getResources().getIdentifier("tabhost_indicator_bg_" + themeId.toString(), "drawable", context.getPackageName());
    }

    @Override
    public void addTab(TabHost.TabSpec tabSpec) {
        super.addTab(tabSpec);
        backgroundAttrs = new int[]{android.R.attr.selectableItemBackground};
        // Resolves selectableItemBackground against the current theme; the TypedArray is recycled
        // straight after the drawable is read.
        TypedArray a = getContext().obtainStyledAttributes(backgroundAttrs);
        Drawable selectableBackground = a.getDrawable(0);
        a.recycle();

        RippleDrawable ripple = (RippleDrawable) selectableBackground;

        //customizing color
        stateSpecs = new int[][]{
                {android.R.attr.state_enabled}
        };
        tintColor = AppPreferences.getInstance().getDarkColor();
        int[] colors = new int[]{
                tintColor
        };
        // A single state spec maps every enabled state to the dark colour read from AppPreferences
        // on each addTab call.
        tintList = new ColorStateList(stateSpecs, colors);
        if (ripple != null) ripple.setColor(tintList);

        // super.addTab appended this tab's indicator, so it is the last child of the tab widget.
        final View tabView = getTabWidget().getChildAt(getTabWidget().getChildCount() - 1);
        float tabHeightDp = 44f;
        // Converts 44dp to pixels for the screen density, e.g. density 2.0 gives 88; the cast
        // truncates any fraction.
        int tabHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabHeightDp, getResources().getDisplayMetrics());
        tabView.getLayoutParams().height = tabHeightPixels;

        TextView tv = (TextView) tabView.findViewById(android.R.id.title);
        tv.setAllCaps(false);
        tabView.setBackgroundResource(indicatorBackground);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // View.setForeground exists only from API 23, so older devices get the themed
            // background without the ripple overlay.
            tabView.setForeground(selectableBackground);
        }

    }

}
