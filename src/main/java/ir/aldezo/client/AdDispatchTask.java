/*
 * Wraps a banner callback as a Runnable. Each constructor records which listener type it came
 * from, and run casts the stored owner and payload back to those types before passing them to the
 * matching helper: the static one of BannerInitListener, with the container, or
 * BannerRequestCallback's own.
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

    private static final int BANNER_INIT = 0;
    private static final int BANNER_RESPONSE = 1;

    public final NoProguard owner;
    public final Object payload;
    public final FrameLayout container;
    public final int kind;

    /**
     * Pairs kind 0 with a BannerInitListener owner and a String payload, which the first branch of
     * run casts back.
     */
    public AdDispatchTask(BannerInitListener initListener, String zoneId, FrameLayout container) {
        this.kind = BANNER_INIT;
        this.owner = initListener;
        this.payload = zoneId;
        this.container = container;
    }
    /**
     * Pairs kind 1 with a BannerRequestCallback owner and a TapsellPlusAdModel payload; run sends
     * every kind other than 0 here.
     */
    public AdDispatchTask(BannerRequestCallback requestCallback, FrameLayout container, TapsellPlusAdModel ad) {
        this.kind = BANNER_RESPONSE;
        this.owner = requestCallback;
        this.container = container;
        this.payload = ad;
    }

    @Override
    public void run() {
        switch (kind) {
            case BANNER_INIT:
                BannerInitListener.showBannerOnInit(
                    ((BannerInitListener) owner).activity, (String) payload, container);
                return;
            default:
                ((BannerRequestCallback) owner).showBannerResponse(
                    (TapsellPlusAdModel) payload);
                return;
        }
    }
}
