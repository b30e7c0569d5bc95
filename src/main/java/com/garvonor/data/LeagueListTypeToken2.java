/*
 * Captures the generic List<League> type, so Gson can read the leagues backup in GarvonorClient
 * into League objects.
 */
package com.garvonor.data;

import com.garvonor.data.model.League;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class LeagueListTypeToken2 extends TypeToken<List<League>> {
    final GarvonorClient client;

    LeagueListTypeToken2(GarvonorClient client) {
        super();
        this.client = client;
    }
}
