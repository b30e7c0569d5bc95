/*
 * Shows a match's highlight events in a ListView. newInstance serializes the events to JSON in the
 * argument bundle. onCreateView adds a spacer header and a footer, then attaches a
 * HighlightsAdapter that reads the events back. The adapter calls bindRow for each ordinary row;
 * bindRow shows the home or away half, then fills either two substitution names or a player name
 * with an event icon. onAttach must run before the view is built, since pixel conversions,
 * inflation and resources all go through the stored activity.
 */
package com.garvonor.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvonor.app.common.DisplayUtils;
import com.garvonor.data.model.Event;
import com.garvonor.inter.R;
import com.google.gson.Gson;

import java.util.List;

public class HighlightsFragment extends Fragment {
	
	Activity activity;
	private HighlightsAdapter adapter;
	/**
	 * Holds the fragment made by the latest newInstance call; each call overwrites it.
	 */
	private static HighlightsFragment instance;
	
	public HighlightsFragment(){}
		
	static public HighlightsFragment newInstance(List<Event> events) {		
		instance = new HighlightsFragment();				
		Bundle bundle = new Bundle(1);
		Gson gson = new Gson();		
		// Events travel as a JSON string in the arguments, and HighlightsAdapter parses them back
		// with EventListTypeToken.
		String eventsJson = gson.toJson(events); 		
		bundle.putString("events", eventsJson);
		instance.setArguments(bundle);
		return instance;		
	}	
		
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.match_page_list_fragment, container, false);
		
        View footer = inflater.inflate(R.layout.live_match_start, (ViewGroup) rootView.findViewById(R.id.first_layout));
		ListView listView = (ListView) rootView.findViewById(R.id.match_page_list);		
        listView.addFooterView(footer);
        listView.setDividerHeight(0);
        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        addTopSpacer(listView);
		adapter = new HighlightsAdapter(this);
		listView.setAdapter(adapter);        
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// activity is set in onAttach and cleared here; every view, dimension and resource lookup
		// in this class goes through it.
		activity = null;
		super.onDestroy();
	}
	
	private void addTopSpacer(ListView listView) {
		// An empty header 1px wide and 12dp tall that leaves space above the first event row.
		View v = new View(activity);  
		 AbsListView.LayoutParams lp = new AbsListView.LayoutParams(1, DisplayUtils.dpToPx(activity, 12f));  
		 v.setLayoutParams(lp);
		listView.addHeaderView(v); 
	}	

	/**
	 * Fills a row inflated by HighlightsAdapter, so that layout must hold the minute, home_layout,
	 * away_layout and team views looked up below. Any orientation other than "home" shows the away
	 * side.
	 */
	void bindRow(View v, Event event, int position) {
		TextView minute = (TextView) v.findViewById(R.id.live_match_row_minutes);	
		minute.setTextColor(Color.WHITE);
		// Minute 67 shows as "67'". The text starts white and changes colour only for goal events
		// in bindEventIcon.
		minute.setText(event.getMinute() + "'");
		
		if (event.getOrientation().equals("home")) {
			v.findViewById(R.id.home_layout).setVisibility(View.VISIBLE);
			v.findViewById(R.id.away_layout).setVisibility(View.GONE);			
		} else {
			v.findViewById(R.id.home_layout).setVisibility(View.GONE);
			v.findViewById(R.id.away_layout).setVisibility(View.VISIBLE);
		}
		
		// Uses the same "sub" test the adapter used to pick highlights_sub_row, so the
		// substitution text views are looked up only in that layout.
		if (event.getEvent().equals("sub")) {
			bindSubstitution(v, event, position);
		} else {
			bindEventIcon(v, minute, event, position);
		}	
		
	}

	/**
	 * The top line gets the incoming player and the bottom line the outgoing one, on the side
	 * chosen by orientation.
	 */
	private void bindSubstitution(View v, Event event, int position) {
		TextView teamText1;
		TextView teamText2;

		if (event.getOrientation().equals("home")) {
			teamText1 = (TextView) v.findViewById(R.id.home_team_text_top);
			teamText2 = (TextView) v.findViewById(R.id.home_team_text_bottom);
		} else {
			teamText1 = (TextView) v.findViewById(R.id.away_team_text_top);
			teamText2 = (TextView) v.findViewById(R.id.away_team_text_bottom);
		}

		setPlayerName(v, teamText1, event.getPlayerIn());
		setPlayerName(v, teamText2, event.getPlayerOut());
	}		

	private void bindEventIcon(View v, TextView minute, Event event, int position) {
		TextView text;
		ImageView img;
		
		if (event.getOrientation().equals("home")) {
			text = (TextView) v.findViewById(R.id.home_team_event_text);
			img = (ImageView) v.findViewById(R.id.home_team_event_img);
		}
		else {
			text = (TextView) v.findViewById(R.id.away_team_event_text);
			img = (ImageView) v.findViewById(R.id.away_team_event_img);
		}		
		setPlayerName(v, text, event.getPlayer());	
		
		// Only the event names tested here set an icon; any other event leaves the image as it was
		// inflated.
		if (event.getEvent().equals("yellow_card")) {
			img.setImageDrawable(activity.getResources().getDrawable(R.drawable.icn_match_ycard));
		} else if (event.getEvent().equals("red_card") || event.getEvent().equals("yellow_card2")) {
			img.setImageDrawable(activity.getResources().getDrawable(R.drawable.icn_match_rcard));			
		} else if(event.getEvent().contains("goal")) {
			img.setImageDrawable(activity.getResources().getDrawable(R.drawable.icn_match_goal));
			minute.setTextColor(activity.getResources().getColor(R.color.text_active));
		}		
	}

	/**
	 * A null name clears the text. Trimmed names over 14 chars are split onto two lines at the
	 * last space. If that first line is still over 14 chars and there are at least two spaces, the
	 * split moves to the first space. For example, "Abcdefgh Ijklmnop Qr" (20 chars) first gives
	 * "Abcdefgh Ijklmnop" (17). So it becomes "Abcdefgh" / "Ijklmnop Qr".
	 * A long name with no space stays on one line.
	 */
	private void setPlayerName(View v, TextView text, String name) {
		if (name == null) {
			text.setText("");			
		} else {
			
			name = name.trim();
			
			// Every split name adds 10dp to the row's timeline, so a substitution with two long
			// names adds 20dp. This does not pile up because the adapter inflates a fresh row each
			// time.
			if(name.length() > 14 && name.indexOf(' ') >= 0) {
				
				// make timeline longer
				ImageView timeline = (ImageView)v.findViewById(R.id.timeline);
				RelativeLayout.LayoutParams timelineLp = (RelativeLayout.LayoutParams) timeline.getLayoutParams();							
				timelineLp.height += DisplayUtils.dpToPx(activity, 10f);							
				timeline.setLayoutParams(timelineLp);								

				// Counts spaces by removing them: "Ab Cd Ef" (8 chars) minus "AbCdEf" (6) gives 2.
				int numOfSpaces = name.length() - name.replace(" ", "").length();
				int lastSpaceIndex = name.lastIndexOf(' ');								
				
				String textLine1 = name.substring(0, lastSpaceIndex); 
				String textLine2 = name.substring(lastSpaceIndex + 1);
				// With only one space there is no other split point, so a first line over 14 chars
				// is kept as it is.
				if (numOfSpaces > 1 && textLine1.length() > 14) {				
					int firstSpaceIndex = name.indexOf(' ');
					textLine1 = name.substring(0, firstSpaceIndex);
					textLine2 = name.substring(firstSpaceIndex + 1);								
				}
				
				name = textLine1 + "\n" + textLine2;
			}
			text.setText(name);
		}
	}	
}
