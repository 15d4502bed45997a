/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * told whether a shown ad opened.
 */
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

public class AdShowListener implements NoProguard {
    public void onOpened(TapsellPlusAdModel ad) {
    }

    public void onError(TapsellPlusErrorModel error) {
    }
}
