/*
 * Gson type token that captures List<League> for the leagues array, keeping a reference to the
 * client that created it.
 */
package com.garvonor.data;

import com.garvonor.data.model.League;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class LeagueListTypeToken extends TypeToken<List<League>> {
    final ApiClient apiClient;

    LeagueListTypeToken(ApiClient apiClient) {
        this.apiClient = apiClient;
    }
}
