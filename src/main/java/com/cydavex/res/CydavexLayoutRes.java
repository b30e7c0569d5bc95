/*
 * Holds one static int constant, appirater, that other code reads by name.
 */
package com.cydavex.res;

public final class CydavexLayoutRes {
    public static final int appirater      = 0x7f030005;
}
