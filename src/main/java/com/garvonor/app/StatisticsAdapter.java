/*
 * List adapter for the statistics tab, with one row per home statistic key. Each row shows both
 * teams' values as text and as two opposing bars. The stats arrive as JSON in the fragment
 * arguments and are decoded once, in the constructor. Bar widths need the row's bar area width,
 * which is unknown before the first layout. Until barAreaWidth is set, each bound row registers a
 * BarLayoutListener on the list; after that, rows are sized directly. A per-row flag array shared
 * with the fragment limits the slide-in animation to each row's first sizing.
 */
package com.garvonor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.inter.R;
import com.google.gson.Gson;

class StatisticsAdapter extends BaseAdapter {

    private LiveMatchDetails.Stats.TeamStats homeStats;
    private LiveMatchDetails.Stats.TeamStats awayStats;
    /**
     * One flag per statistic key, all false at first; layoutBars sets a row's flag after sizing
     * it.
     */
    private boolean[] statisticsMatchPageAnimated;
    private ListView listView;
    /**
     * Zero until a BarLayoutListener measures a row's bar area; that one width is then used for
     * every row.
     */
    int barAreaWidth;
    final StatisticsFragment fragment;

    public StatisticsAdapter(StatisticsFragment statisticsFragment, ListView listView) {
        super();
        fragment = statisticsFragment;
        String statsJson = statisticsFragment.getArguments().getString("statistics");
        Gson gson = new Gson();
        LiveMatchDetails.Stats stats = gson.fromJson(statsJson, LiveMatchDetails.Stats.class);
        homeStats = stats.getHomeStats();
        awayStats = stats.getAwayStats();
        this.statisticsMatchPageAnimated = new boolean[homeStats.getKeys().size()];
        this.listView = listView;
    }

    @Override
    public int getCount() {
        // Rows follow the home key list, and both teams' value lists are indexed by the same
        // position.
        return homeStats.getKeys().size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        StatisticsViewHolder viewHolder;
        if (convertView == null) {
            // A new row is inflated and its views are cached in a holder stored as the row's tag;
            // recycled rows reuse that holder.
            LayoutInflater inflater = (LayoutInflater) fragment.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.match_page_statistics_row, null);
            // configure view holder
            viewHolder = new StatisticsViewHolder(fragment);
            viewHolder.barLayout = (LinearLayout) rowView.findViewById(R.id.bar_layout);
            viewHolder.homeCountView = (TextView) rowView.findViewById(R.id.statistics_home_stat_count);
            viewHolder.awayCountView = (TextView) rowView.findViewById(R.id.statistics_away_stat_count);
            viewHolder.categoryView = (TextView) rowView.findViewById(R.id.statistics_category);
            viewHolder.homeBar = rowView.findViewById(R.id.home_bar);
            viewHolder.awayBar = rowView.findViewById(R.id.away_bar);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (StatisticsViewHolder) rowView.getTag();
        }

        String sHome = homeStats.getValues().get(position);
        String sAway = awayStats.getValues().get(position);

        // Values must be integer strings. For example, "7" and "3" give bar widths in a 7 to 3
        // ratio.
        int homeBarsNumber = Integer.parseInt(sHome);
        int awayBarsNumber = Integer.parseInt(sAway);

        // Only the possession statistic gets a percent sign, for example 55%.
        if (homeStats.getKeys().get(position).equals("possession")) {
            viewHolder.homeCountView.setText(sHome + '%');
            viewHolder.awayCountView.setText(sAway + '%');
        } else {
            viewHolder.homeCountView.setText(sHome);
            viewHolder.awayCountView.setText(sAway);
        }

        // The statistic key also names the string resource that holds the row's header text.
        int id = fragment.getResources().getIdentifier(homeStats.getKeys().get(position), "string",
                fragment.activity.getPackageName());
        String statHeader = (String) fragment.getResources().getText(id);
        viewHolder.categoryView.setText(statHeader);

        bindBars(viewHolder, homeBarsNumber, awayBarsNumber, position, statisticsMatchPageAnimated);

        return rowView;
    }

    private void bindBars(StatisticsViewHolder viewHolder, double homeBarsNumber, double awayBarsNumber, int position,
                          boolean[] statisticsMatchPageAnimated) {

        // Zero means no row has been measured yet.
        if (barAreaWidth != 0) {
            // width is available, measure bars now
            fragment.layoutBars(viewHolder.homeBar, viewHolder.awayBar, homeBarsNumber, awayBarsNumber, position,
                    statisticsMatchPageAnimated, barAreaWidth);
        } else {
            // register callback on the layout listener
            LinearLayout twoBarsLayout = viewHolder.barLayout;
            View homeBar = viewHolder.homeBar;
            View awayBar = viewHolder.awayBar;

            // Each unmeasured row adds its own listener, and each listener removes itself after
            // its first call.
            final ViewTreeObserver statisticsTreeObserver = listView.getViewTreeObserver();

            // now measure bars when global layout is done
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new BarLayoutListener(this, statisticsTreeObserver, twoBarsLayout,
                    homeBar, awayBar, homeBarsNumber, awayBarsNumber, position, statisticsMatchPageAnimated);

            statisticsTreeObserver.addOnGlobalLayoutListener(layoutListener);
        }
    }
}
