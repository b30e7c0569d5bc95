/*
 * Holds one static int constant, cydavex_test_mode, referenced by name.
 */
package com.cydavex.res;

public final class CydavexTestRes {
    public static final int cydavex_test_mode = 0x7f0b0000;
}
