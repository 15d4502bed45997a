/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * why a shown ad failed.
 */
package ir.tapsell.plus.model;

public class TapsellPlusErrorModel {
}
