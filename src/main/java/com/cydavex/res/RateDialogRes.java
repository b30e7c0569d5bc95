/*
 * Declares four static int constants read by name: cancel, message, rate and rateLater.
 */
package com.cydavex.res;

public final class RateDialogRes {
    public static final int cancel                  = 0x7f05003c;
    public static final int message                 = 0x7f050039;
    public static final int rate                    = 0x7f05003a;
    public static final int rateLater               = 0x7f05003b;
}
