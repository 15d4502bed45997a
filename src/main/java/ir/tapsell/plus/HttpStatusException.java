/*
 * An HTTP error status from the account API; status is the status code.
 */
package ir.tapsell.plus;

import java.io.IOException;

public class HttpStatusException extends IOException {
    public final int status;

    public HttpStatusException(int status) {
        super("HTTP " + status);
        this.status = status;
    }
}
