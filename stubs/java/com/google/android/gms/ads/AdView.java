// Stand-in for Google Mobile Ads' AdView: an empty banner that never fills. Each loadAd reports
// onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, as the real one does when no ad is served.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad size or ad unit ID is needed before loadAd in this stub, while the real AdView throws
     * IllegalStateException when either is unset.
     */
    public void loadAd(AdRequest adRequest) {
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    // No ad is ever shown, so there is nothing to resume or pause; destroy drops a pending answer.
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
