package ir.aldezo.client;

import android.util.Log;
import android.widget.FrameLayout;

import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

class MainActivity$7$1 extends AdShowListener {
       final MainActivity$7 this$1;
       final FrameLayout container;

       public MainActivity$7$1(MainActivity$7 this$1, FrameLayout container) {
           this.this$1 = this$1;
           this.container = container;
       }

       @Override
       public void onError(TapsellPlusErrorModel error) {
           super.onError(error);
           Log.w("ALDEZO-Tapsell", "Could not display banner: " + error);
           this$1.activity.runOnUiThread(new AdContainerTask(container, 1));
       }

       static void hideErroredBanner(FrameLayout container) {
           container.setVisibility(android.view.View.GONE);
       }

       @Override
       public void onOpened(TapsellPlusAdModel adModel) {
           super.onOpened(adModel);
       }
   }
