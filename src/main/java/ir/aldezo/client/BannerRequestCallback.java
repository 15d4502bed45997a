/*
 * Receives the outcome of a banner ad request and does all view work on the UI thread. An error
 * logs the message and hides the container. A response is handed, with this callback and the
 * container, to an AdDispatchTask. showBannerResponse records that the request is done, stores the
 * ad's response id on the activity, and asks the SDK to show that id in the container with a
 * BannerShowListener.
 */
package ir.aldezo.client;

import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.model.TapsellPlusAdModel;

class BannerRequestCallback extends AdRequestCallback {
     @Override
     public void error(@NonNull String message) {
         Log.w("ALDEZO-Tapsell", "Banner request failed: " + message);
         activity.runOnUiThread(() -> hideFailedBanner(container));
     }

     final MainActivity activity;
     @Override
     public void response(TapsellPlusAdModel ad) {
        super.response(ad);
        activity.runOnUiThread(new AdDispatchTask(this, container, ad));

    }

    public BannerRequestCallback(MainActivity activity, FrameLayout container) {
    this.activity = activity;
    this.container = container;
   }

    private void hideFailedBanner(FrameLayout container) {
         // The request is marked done before hiding, so the activity's bookkeeping is updated even
         // when the container is already detached.
         MainActivity.markBannerRequestDone(activity);
         if (container.getParent() != null) {
             container.setVisibility(android.view.View.GONE);
         }
     }

    void showBannerResponse(final TapsellPlusAdModel adModel) {
         MainActivity.markBannerRequestDone(activity);
         // Marking done comes before this guard, so a response that arrives after the activity
         // closes still clears the pending state.
         if (activity.isFinishing() || activity.isDestroyed() || container.getParent() == null) {
             return;
         }
         // A null model becomes an empty id, which the next check treats as nothing to show and so
         // hides the container.
         MainActivity.setBannerResponseId(activity, adModel == null ? "" : adModel.getResponseId());
         if (MainActivity.getBannerResponseId(activity).isEmpty()) {
             container.setVisibility(android.view.View.GONE);
             return;
         }
         // The id is read back from the activity rather than from adModel, so the ad shown is
         // whatever id was just stored there.
         TapsellPlus.showStandardBannerAd(activity, MainActivity.getBannerResponseId(activity), container,
                 new BannerShowListener(this, container));
     }

  final FrameLayout container;
}
