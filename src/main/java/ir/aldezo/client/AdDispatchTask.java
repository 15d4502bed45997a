/*
 * Wraps a banner callback as a Runnable. Each constructor records which listener type it came
 * from, and run casts the stored owner and payload back to those types before passing them to the
 * matching helper: the static one of MainActivity$6, with the container, or MainActivity$7's own.
 */
package ir.aldezo.client;

import android.widget.FrameLayout;

import ir.tapsell.plus.NoProguard;
import ir.tapsell.plus.model.TapsellPlusAdModel;

/**
 * Hands a banner callback to one of two ad listeners; {@link #kind} selects
 * which helper {@link #run()} calls with the captured owner and payload.
 */
public final class AdDispatchTask implements Runnable {

    private static final int BANNER_CALLBACK = 0;
    private static final int BANNER_LOAD_ERROR = 1;

    public final NoProguard owner;
    public final Object payload;
    public final FrameLayout container;
    public final int kind;

    /**
     * Pairs kind 0 with a MainActivity$6 owner and a String payload, which the first branch of run
     * casts back.
     */
    public AdDispatchTask(MainActivity$6 outerOwner, String tag, FrameLayout view) {
        this.kind = BANNER_CALLBACK;
        this.owner = outerOwner;
        this.payload = tag;
        this.container = view;
    }
    /**
     * Pairs kind 1 with a MainActivity$7 owner and a TapsellPlusAdModel payload; run sends every
     * kind other than 0 here.
     */
    public AdDispatchTask(MainActivity$7 bannerAdapter, FrameLayout box, TapsellPlusAdModel ad) {
        this.kind = BANNER_LOAD_ERROR;
        this.owner = bannerAdapter;
        this.container = box;
        this.payload = ad;
    }

    @Override
    public void run() {
        switch (kind) {
            case BANNER_CALLBACK:
                MainActivity$6.showBannerOnInit(
                    ((MainActivity$6) owner).this$0, (String) payload, container);
                return;
            default:
                ((MainActivity$7) owner).showBannerResponse(
                    (TapsellPlusAdModel) payload);
                return;
        }
    }
}
