/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * the ad network that answered.
 */
package ir.tapsell.plus.model;

public enum AdNetworks {
    TAPSELL
}
