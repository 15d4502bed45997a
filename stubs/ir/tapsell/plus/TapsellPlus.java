/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * initializes for a non-empty key, answers a banner request with a new response id for a non-empty
 * zone id, and shows a banner as a plain placeholder with the word "Ad". Callbacks come back on the
 * main thread, later, as an SDK's do.
 */
package ir.tapsell.plus;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusAdModel;

import java.util.UUID;

public final class TapsellPlus {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TapsellPlus() {
    }

    public static void initialize(Activity activity, String key, TapsellPlusInitListener listener) {
        MAIN.post(() -> {
            if (key == null || key.isEmpty()) listener.onInitializeFailed(AdNetworks.TAPSELL, new AdNetworkError("empty app key"));
            else listener.onInitializeSuccess(AdNetworks.TAPSELL);
        });
    }

    /** The stand-in shows no personalised ads, so consent changes nothing. */
    public static void setGDPRConsent(Activity activity, boolean consent) {
    }

    public static void requestStandardBannerAd(Activity activity, String zoneId, AdRequestCallback callback) {
        MAIN.post(() -> {
            if (zoneId == null || zoneId.isEmpty()) callback.error("empty zone id");
            else callback.response(new TapsellPlusAdModel(UUID.randomUUID().toString()));
        });
    }

    public static void showStandardBannerAd(Activity activity, String responseId, ViewGroup container, AdShowListener listener) {
        MAIN.post(() -> {
            TextView placeholder = new TextView(activity);
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.LTGRAY);
            placeholder.setMinHeight(120);
            container.removeAllViews();
            container.addView(placeholder);
            listener.onOpened(new TapsellPlusAdModel(responseId));
        });
    }
}
