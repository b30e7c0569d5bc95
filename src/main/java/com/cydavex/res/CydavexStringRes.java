/*
 * Collects seven static int constants read by name. The five rate entries and the two cydavex
 * entries share the 0x7f0700 range, and the declaration order does not follow the values:
 * rate_title, 0x7f070038, is listed last.
 */
package com.cydavex.res;

public final class CydavexStringRes {
	public static final int cydavex_app_title    = 0x7f070036;
	public static final int cydavex_market_url   = 0x7f070037;
	public static final int rate                   = 0x7f07003a;
	public static final int rate_cancel            = 0x7f07003c;
	public static final int rate_later             = 0x7f07003b;
	public static final int rate_message           = 0x7f070039;
	public static final int rate_title             = 0x7f070038;

}
