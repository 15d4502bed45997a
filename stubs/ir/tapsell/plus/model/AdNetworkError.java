/*
 * Stand-in for the ad SDK (not served by any registry; an ad service is not rebuilt):
 * why initialization failed.
 */
package ir.tapsell.plus.model;

public class AdNetworkError {
    private final String errorMessage;

    public AdNetworkError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
