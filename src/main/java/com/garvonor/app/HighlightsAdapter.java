/*
 * Turns the events that HighlightsFragment stored as JSON under "events" back into a list, and
 * builds one ListView row per event. One kind of event gets a lone image row. Every other event
 * gets either a substitution row or a normal row, which HighlightsFragment.bindRow fills. The
 * typeface manager then runs over every row.
 */
package com.garvonor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garvonor.app.common.DisplayUtils;
import com.garvonor.data.model.Event;
import com.garvonor.inter.R;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

class HighlightsAdapter extends BaseAdapter {
			
	final HighlightsFragment fragment;
	private List<Event> events;

	public HighlightsAdapter(HighlightsFragment fragment){
		super();
		this.fragment = fragment;
		Gson gson = new Gson();
		// The adapter must be built after the arguments are set, as newInstance does, because the
		// events exist only as this JSON string.
		String eventsJson = fragment.getArguments().getString("events"); 
		Type eventListType = new EventListTypeToken(this).getType();
		// Gson returns null for a null JSON string, and getCount then reports 0 rows.
		events = gson.fromJson(eventsJson, eventListType);
	}
		
	@Override
		public int getCount() {
			return events == null ? 0 : events.size();
		}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Every call inflates a new view and ignores the recycled v. So the timeline height and
		// padding changes made for one position never carry over to another.
		Event event = events.get(position);

		// For this external object type at minute 0, no row layout is inflated and bindRow is not
		// called; the row is just the image.
		if (event.getExtObjType().equals("Enetpulse::Event") && event.getMinute() == 0) {
			v = new ImageView(fragment.activity);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			((ImageView) v).setImageDrawable(fragment.activity.getResources().getDrawable(R.drawable.match_highlight_start_icn));
			v.setLayoutParams(lp);
		} else {
			LayoutInflater inf = (LayoutInflater) fragment.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (event.getEvent().equals("sub")) {
				v = inf.inflate(R.layout.highlights_sub_row, null);
			} else {
				v = inf.inflate(R.layout.highlights_row, null);
			}

			fragment.bindRow(v, event, position);

			// Runs after bindRow, so only the first row's timeline gets a 2dp top padding on top
			// of whatever bindRow set.
			if (position == 0) {
				ImageView timeline = (ImageView)v.findViewById(R.id.timeline);
				timeline.setPadding(0, DisplayUtils.dpToPx(fragment.activity, 2f), 0, 0);
			}
		}

		// Runs on both branches, so the image row also goes through the typeface manager.
		TypefaceManager.getInstance(fragment.activity).applyTypeface(v);

		return v;
	}
}
