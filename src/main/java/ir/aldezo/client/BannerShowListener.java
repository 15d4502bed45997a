/*
 * Listens for the result of showing a standard banner. A display error is logged, and an
 * AdContainerTask for the container is posted on the UI thread through the activity held by the
 * originating BannerRequestCallback. Opening only defers to the base class.
 */
package ir.aldezo.client;

import android.util.Log;
import android.widget.FrameLayout;

import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

class BannerShowListener extends AdShowListener {
       final BannerRequestCallback requestCallback;
       final FrameLayout container;

       public BannerShowListener(BannerRequestCallback requestCallback, FrameLayout container) {
           this.requestCallback = requestCallback;
           this.container = container;
       }

       @Override
       public void onError(TapsellPlusErrorModel error) {
           super.onError(error);
           Log.w("ALDEZO-Tapsell", "Could not display banner: " + error);
           // The activity is reached through requestCallback because this listener keeps no
           // activity of its own.
           requestCallback.activity.runOnUiThread(new AdContainerTask(container, 1));
       }

       static void hideErroredBanner(FrameLayout container) {
           // Unlike the other hide helpers, this one hides without checking whether the container
           // is still attached.
           container.setVisibility(android.view.View.GONE);
       }

       @Override
       public void onOpened(TapsellPlusAdModel adModel) {
           super.onOpened(adModel);
       }
   }
