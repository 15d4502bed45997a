/*
 * Defers a banner-hiding call as a Runnable, holding the container and a selector fixed at
 * construction; run switches on that selector once and returns.
 */
package ir.aldezo.client;

import android.widget.FrameLayout;

/**
 * Runs one of two banner-hiding helpers on a captured container;
 * kind 0 selects the first, any other kind the second.
 */
public final class AdContainerTask implements Runnable {

    public final FrameLayout container;
    public final int kind;

    public AdContainerTask(FrameLayout container, int kind) {
        this.container = container;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Every kind other than 0, negatives included, goes to the second helper.
        switch (kind) {
            case 0:
                BannerInitListener.hideFailedBanner(container);
                return;
            default:
                BannerShowListener.hideErroredBanner(container);
                return;
        }
    }
}
