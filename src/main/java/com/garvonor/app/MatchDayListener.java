/*
 * Lets a day page ask its host to show another day.
 */
package com.garvonor.app;

public interface MatchDayListener {
    void onMatchDayChanged(int day);
}
