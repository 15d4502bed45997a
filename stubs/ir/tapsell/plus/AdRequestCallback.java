/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * told the outcome of an ad request.
 */
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;

public class AdRequestCallback implements NoProguard {
    public void response(TapsellPlusAdModel ad) {
    }

    public void error(String message) {
    }
}
