/*
 * Gson type token for List<Event>, letting HighlightsAdapter parse the events JSON into a typed
 * list.
 */
package com.garvonor.app;

import com.garvonor.data.model.Event;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class EventListTypeToken extends TypeToken<List<Event>> {
	
	final HighlightsAdapter adapter;	
	
	EventListTypeToken(HighlightsAdapter adapter) {
		this.adapter = adapter;
	}
}
