/*
 * Turns the ad SDK's initialization result into UI-thread work for one banner container. On
 * success it posts an AdDispatchTask built from this listener, the zone and the container; on
 * failure it logs the error and posts an AdContainerTask. The static helpers hold the UI-side
 * steps. showBannerOnInit marks the SDK ready, sets consent and requests the banner, and
 * hideFailedBanner collapses the container only while it is still attached.
 */
package ir.aldezo.client;

import android.util.Log;
import android.widget.FrameLayout;

import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusInitListener;
import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;

/**
 * Requests the banner once TapsellPlus has initialized; hides the container on failure.
 */
class BannerInitListener implements TapsellPlusInitListener {
    final MainActivity activity;
    final FrameLayout container;
    final String zoneId;

    public BannerInitListener(MainActivity activity, String zoneId, FrameLayout container) {
        this.activity = activity;
        this.zoneId = zoneId;
        this.container = container;
    }

    @Override
    public void onInitializeSuccess(AdNetworks sdkNetwork) {
        activity.runOnUiThread(new AdDispatchTask(this, zoneId, container));
    }

    @Override
    public void onInitializeFailed(AdNetworks sdkNetwork, AdNetworkError err) {
        // err may be null, and then "unknown" is logged instead of dereferencing it.
        Log.w("ALDEZO-Tapsell", "Tapsell initialization failed: " + (err == null ? "unknown" : err.getErrorMessage()));
        activity.runOnUiThread(new AdContainerTask(container, 0));
    }

    static void hideFailedBanner(FrameLayout container) {
        // A container with no parent is already detached, so its visibility is left alone.
        if (container.getParent() != null) {
            container.setVisibility(android.view.View.GONE);
        }
    }

    static void showBannerOnInit(MainActivity activity, String zoneId, FrameLayout container) {
        // Checked first so that no ready state is marked and no request is made for an activity
        // that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        MainActivity.markTapsellReady(activity);
        TapsellPlus.setGDPRConsent(activity, true);
        MainActivity.requestBannerAd(activity, zoneId, container);
    }
}
