/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * the marker type of the SDK'"'"'s listener types.
 */
package ir.tapsell.plus;

public interface NoProguard {
}
