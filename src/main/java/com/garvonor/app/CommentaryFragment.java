/*
 * Builds a commentary list page. newInstance serialises the entries into the fragment's arguments
 * so they are kept when the fragment is recreated. onCreateView parses them back, turns each entry
 * into a two-key row and binds the rows to the list through a SimpleAdapter.
 */
package com.garvonor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.inter.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the commentary entries: the minute, with added time as "45+2'", and the text. The entries
 * travel as Gson JSON under "commentary" in the arguments.
 */
public class CommentaryFragment extends Fragment {

    public static Fragment newInstance(List<LiveMatchDetails.Commentary.CommentaryData> commentaryData) {
        CommentaryFragment fragment = new CommentaryFragment();

        Bundle args = new Bundle(1);
        args.putString("commentary", new Gson().toJson(commentaryData));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.match_page_list_fragment, container, false);

        // The TypeToken keeps the element type so Gson builds CommentaryData objects; the
        // arguments must hold the key set by newInstance.
        List<LiveMatchDetails.Commentary.CommentaryData> commentaryData = new Gson().fromJson(getArguments().getString("commentary"),
                new TypeToken<List<LiveMatchDetails.Commentary.CommentaryData>>() {}.getType());

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (LiveMatchDetails.Commentary.CommentaryData entry : commentaryData) {
            Map<String, String> row = new HashMap<String, String>(2);
            String minute = entry.getMinute();
            // Added time is appended only when it is present and not "0": minute "45" with "2"
            // gives "45+2'", and with "0" or an empty value just "45'".
            if (entry.getExtraTime() != null && entry.getExtraTime().length() > 0 && !entry.getExtraTime().equals("0")) {
                minute = minute + "+" + entry.getExtraTime();
            }
            row.put("minute", minute + "'");
            row.put("desc", entry.getDesc());
            rows.add(row);
        }

        ListView listView = (ListView) rootView.findViewById(R.id.match_page_list);
        // The two keys map in order onto the row's minute and text views.
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.match_commentary_row,
                new String[]{"minute", "desc"}, new int[]{R.id.commentary_minute, R.id.commentary_desc}));

        // Applied to the whole root view after the adapter is set.
        TypefaceManager.getInstance(getActivity()).applyTypeface(rootView);

        return rootView;
    }
}
