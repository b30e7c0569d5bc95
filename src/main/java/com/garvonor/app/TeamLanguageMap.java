package com.garvonor.app;

import java.util.HashMap;

/**
 * League id -> the language a league's content falls back to when the favourite team lacks the
 * session language: league "1" falls back to English and league "2" to Spanish.
 */
class TeamLanguageMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    TeamLanguageMap() {
        put("1", "en");
        put("2", "es");
    }
}
