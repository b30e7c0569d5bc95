package com.garvonor.app;

import java.text.DateFormatSymbols;
import java.util.HashMap;

/**
 * Month number (1-12) to the short month name of the device's locale, for the day tab titles.
 */
class LeagueNameMap extends HashMap<Integer, String> {

    LeagueNameMap() {
        String[] months = new DateFormatSymbols().getShortMonths();
        for (int month = 1; month <= 12; month++) {
            put(month, months[month - 1]);
        }
    }
}
