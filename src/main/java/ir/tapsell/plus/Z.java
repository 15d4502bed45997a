/*
 * An HTTP error status from the account API; a is the status code.
 */
package ir.tapsell.plus;

import java.io.IOException;

public class Z extends IOException {
    public final int a;

    public Z(int a) {
        super("HTTP " + a);
        this.a = a;
    }
}
