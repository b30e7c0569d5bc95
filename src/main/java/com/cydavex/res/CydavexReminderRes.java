/*
 * Groups three static int constants that callers reference by name.
 */
package com.cydavex.res;

public final class CydavexReminderRes {
	public static final int cydavex_days_before_reminding   = 0x7f0a0002;
	public static final int cydavex_days_until_prompt       = 0x7f0a0000;
	public static final int cydavex_launches_until_prompt   = 0x7f0a0001;
}
