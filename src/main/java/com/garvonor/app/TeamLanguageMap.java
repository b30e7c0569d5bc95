package com.garvonor.app;

import java.util.HashMap;

/**
 * League id -> the language a league's content falls back to when the favourite team lacks the
 * session language. The ids are those of the sample backend data: league "1" in English and
 * league "2" in Spanish.
 */
class TeamLanguageMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    TeamLanguageMap() {
        put("1", "en");
        put("2", "es");
    }
}
