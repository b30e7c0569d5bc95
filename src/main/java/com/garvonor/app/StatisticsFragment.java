/*
 * Statistics tab of the match page. newInstance stores the stats as JSON in the arguments, and
 * onCreateView builds a list with a 12 dp footer and a StatisticsAdapter that decodes them.
 * layoutBars sizes each row's home and away bars from the two values and the bar area width.
 * animateBar slides a bar in only on its row's first sizing, guided by the adapter's flag array.
 * removeLayoutListener detaches a BarLayoutListener from the list's tree observer on both old and
 * new API levels.
 */
package com.garvonor.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garvonor.app.common.DisplayUtils;
import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.inter.R;
import com.google.gson.Gson;

public class StatisticsFragment extends Fragment {

    /**
     * Last instance built by newInstance; onDestroy clears it only while it still points at that
     * instance.
     */
    private static StatisticsFragment mInstance;
    private StatisticsAdapter statsAdapter;

    public static StatisticsFragment newInstance(LiveMatchDetails.Stats stats) {

        mInstance = new StatisticsFragment();

        Bundle args = new Bundle(1);

        Gson gson = new Gson();
        // Serialized so the stats travel as a plain string argument; StatisticsAdapter parses them
        // back with Gson.
        String statsJson = gson.toJson(stats);
        args.putString("statistics", statsJson);

        mInstance.setArguments(args);
        return mInstance;
    }

    /**
     * Set in onAttach and cleared in onDestroy; the adapter and the footer use it as their
     * Context.
     */
    Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.match_page_list_fragment, container, false);

        ListView listView = (ListView) view.findViewById(R.id.match_page_list);
        listView.setDividerHeight(0);

        addFooter(listView);

        statsAdapter = new StatisticsAdapter(this, listView);
        listView.setAdapter(statsAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        this.activity = null;
        if (mInstance == this)
            mInstance = null;

        super.onDestroy();
    }

    /**
     * Splits barAreaWidth between the bars in proportion to their values. Example: width 300, home
     * 3, away 1 gives 300/(4/3)=225 and 300/(4/1)=75. If one side is 0, the other fills the row;
     * if both are 0, both are hidden.
     */
    final void layoutBars(View homeBar, View awayBar, double homeNumber, double awayNumber, int position, boolean[] statsAnimated,
                          int barAreaWidth) {
        LinearLayout.LayoutParams homeTwoBarsParams = (LinearLayout.LayoutParams) homeBar.getLayoutParams();
        LinearLayout.LayoutParams awayTwoBarsParams = (LinearLayout.LayoutParams) awayBar.getLayoutParams();

        if (homeNumber == 0 && awayNumber == 0) {
            homeTwoBarsParams.width = 0;
            awayTwoBarsParams.width = 0;
            homeBar.setLayoutParams(homeTwoBarsParams);
            awayBar.setLayoutParams(awayTwoBarsParams);
        } else if (homeNumber == 0) {
            homeTwoBarsParams.width = 0;
            homeBar.setLayoutParams(homeTwoBarsParams);
            // MATCH_PARENT lets the non-zero side fill the row, and barAreaWidth becomes its slide
            // distance.
            awayTwoBarsParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            awayBar.setLayoutParams(awayTwoBarsParams);

            animateBar(awayBar, barAreaWidth, false, position, statsAnimated);
            // The flag is set after animating, so later rebinds of this row skip the animation.
            statsAnimated[position] = true;
        } else if (awayNumber == 0) {
            awayTwoBarsParams.width = 0;
            awayBar.setLayoutParams(awayTwoBarsParams);
            homeTwoBarsParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            homeBar.setLayoutParams(homeTwoBarsParams);
            animateBar(homeBar, barAreaWidth, true, position, statsAnimated);
            statsAnimated[position] = true;
        } else {
            double sumNumber = homeNumber + awayNumber;
            // Dividing by sum over part equals width times part over sum. The int cast truncates,
            // so the two widths can add up to one pixel short: 100 split 1 to 2 gives 33 and 66.
            homeTwoBarsParams.width = (int) (barAreaWidth / (sumNumber / homeNumber));
            homeBar.setLayoutParams(homeTwoBarsParams);
            animateBar(homeBar, homeTwoBarsParams.width, true, position, statsAnimated);
            awayTwoBarsParams.width = (int) (barAreaWidth / (sumNumber / awayNumber));
            awayBar.setLayoutParams(awayTwoBarsParams);
            animateBar(awayBar, awayTwoBarsParams.width, false, position, statsAnimated);
            statsAnimated[position] = true;
        }
    }

    /**
     * Slides the bar from one width away back to its resting place over 1.5 s, slowing near the
     * end. Home bars start offset by plus width and away bars by minus width. A row whose flag is
     * already set is left still.
     */
    private void animateBar(View bar, int width, boolean isHome, int position, boolean[] statisticsMatchPageAnimated) {

        if (!statisticsMatchPageAnimated[position]) {

            int startPoint = width;
            if (!isHome)
                startPoint = -startPoint;

            TranslateAnimation transAnim = new TranslateAnimation(startPoint, 0, 0, 0);

            transAnim.setDuration(1500);
            transAnim.setInterpolator(new DecelerateInterpolator());

            bar.startAnimation(transAnim);
        }

    }

    final void removeLayoutListener(ViewTreeObserver statisticsTreeObserver, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists only from API 16; older versions have the deprecated
        // removeGlobalOnLayoutListener. Both calls are skipped on a dead observer, which would
        // throw IllegalStateException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (statisticsTreeObserver.isAlive()) {
                statisticsTreeObserver.removeOnGlobalLayoutListener(listener);
            }
        } else {
            if (statisticsTreeObserver.isAlive()) {
                //noinspection deprecation
                statisticsTreeObserver.removeGlobalOnLayoutListener(listener);
            }
        }
    }

    /**
     * Adds an empty footer, 1 px wide and 12 dp high, so spacing follows the last row.
     */
    private void addFooter(ListView listView) {
        View footer = new View(activity);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(1, DisplayUtils.dpToPx(activity, 12.0F));
        footer.setLayoutParams(params);

        listView.addFooterView(footer);
    }
}
