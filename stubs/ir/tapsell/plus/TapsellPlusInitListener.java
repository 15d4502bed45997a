/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * told whether initialization succeeded.
 */
package ir.tapsell.plus;

import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;

public interface TapsellPlusInitListener extends NoProguard {
    void onInitializeSuccess(AdNetworks network);

    void onInitializeFailed(AdNetworks network, AdNetworkError error);
}
