/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * an answered ad request.
 */
package ir.tapsell.plus.model;

public class TapsellPlusAdModel {
    private final String responseId;

    public TapsellPlusAdModel(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }
}
