/*
 * Fetches an article's reaction counts off the main thread, trying the network first and the cache
 * second, and fills the owning ReactionsFragment's percentage views with them. In recording mode
 * it also stores the tapped reaction id on the fragment, adds one to that count locally, persists
 * the selection, and starts SaveAnswerTask once results are shown. It reads and writes the
 * fragment's fields directly, so the fragment's views must be bound before execute. If neither
 * source yields counts, it sends a forced close broadcast instead.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garvonor.data.ApiException;
import com.garvonor.data.DataSource;
import com.garvonor.inter.R;

import java.io.IOException;
import java.util.Hashtable;

class ReactionTask extends AsyncTask<String, Void, Hashtable<String,Integer>> {

    /**
     * Set on the background thread and read in onPostExecute; true only when the network call
     * returned without throwing.
     */
    private boolean fromNetwork;
    private boolean fromCache;
    final ReactionsFragment owner;
    /**
     * True for a new vote from a tap; false when only showing counts for a stored selection.
     */
    private boolean recordAnswer;

    public ReactionTask(ReactionsFragment reactionsFragment, boolean recordAnswer) {
        owner = reactionsFragment;
        this.recordAnswer = recordAnswer;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        owner.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Hashtable<String, Integer> doInBackground(String... params) {
        return fetchReactions(params);
    }

    @Override
    protected void onPostExecute(Hashtable<String, Integer> results) {
        showResults(results);
    }

    protected Hashtable<String, Integer> fetchReactions(String... params) {
        if (recordAnswer) owner.reactionId = params[0];

        Hashtable<String, Integer> results = new Hashtable<String, Integer>();
        owner.disableReactionClicks();
        try {
            // Any exception here falls through to the cache; on the cache path only IOException
            // and ApiException are caught.
            results = Application.getDataManager().getPostReactions(owner.article.getId(), DataSource.FROM_NETWORK);
            fromNetwork = true;
        } catch (Exception e) {
            fromNetwork = false;
            try {
                e.printStackTrace();
                results = Application.getDataManager().getPostReactions(owner.article.getId(), DataSource.FROM_CACHE);
                fromCache = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                // When both sources fail, results stays the empty map and both flags are false.
                fromCache = false;
            } catch (ApiException e1) {
                e1.printStackTrace();
                fromCache = false;
            }
        }

        // A stored count of 4 becomes 5 and an absent key starts at 1, so the new vote shows in
        // the shares at once.
        if (recordAnswer) {
            if (results.containsKey("answer_" + owner.reactionId)) {
                results.put("answer_" + owner.reactionId, results.get("answer_" + owner.reactionId) + 1);
            } else {
                results.put("answer_" + owner.reactionId, 1);
            }

            // Persists the index onClick set before execute, so reopening the bubble for this
            // article starts in display-only mode.
            owner.saveReaction(owner.selectedIndex);
        }
        return results;
    }

    protected void showResults(Hashtable<String, Integer> results) {
        if (fromNetwork || fromCache) {
            String[] percentages = computePercentages(results);

            if (recordAnswer) {
                // Clearing reactionId here keeps onStop from sending the same vote again.
                new SaveAnswerTask(owner).execute(owner.reactionId);
                owner.reactionId = null;
            } else {
                AnalyticsTracker.getInstance().trackEvent(owner.activity,
                        "reactions", "User pressed on a filled reaction", owner.articleUrl);
            }

            for (int i = 0; i < owner.percentageTexts.length; ++i) {
                owner.percentageTexts[i].setText(percentages[i]);
            }

            owner.loadImages(owner.getView());
            owner.showPercentages();
        }else {
            ReactionsFragment.sendCloseBroadcast(owner.activity, true, 0, 0);
        }
        // Shown whenever the network failed, including when cached counts were displayed.
        if (!fromNetwork) {
            Toast.makeText(owner.getActivity(), owner.getResources().getString(R.string.cant_connect_to_server), Toast.LENGTH_LONG).show();
        }
        owner.progressBar.setVisibility(View.GONE);
    }

    private String[] computePercentages(Hashtable<String, Integer> results) {
        String[] percentageStrings = new String[5];

        Integer total = 0;
        for (Integer value : results.values()) {
            total += value;
        }
        // total counts every value in the map. Each share is truncated, so sum starts at -100 and
        // the leftover goes to the largest share, the later index on ties. Example: counts 1,1,1
        // give 33,33,33, sum ends at -1, and the third becomes 34. When every share is 0, as with
        // no counts for these reactions, all stay 0%.
        int maxPercent = 0;
        int maxIndex = 0;
        int sum = -100;
        for (int i = 0; i < percentageStrings.length; ++i) {
            if (results.containsKey("answer_" + owner.article.getReactions().get(i).getId())) {
                int value = results.get("answer_" + owner.article.getReactions().get(i).getId());
                // With a total of 0 the division gives NaN, which the int cast turns into 0.
                int percentage = (int) (100.0 * ((double) value / total));

                percentageStrings[i] = Integer.toString(percentage) + "%";
            } else {
                percentageStrings[i] = "0%";
            }

            int newPercent = Integer.parseInt(percentageStrings[i].substring(0, percentageStrings[i].length() - 1));
            if (newPercent >= maxPercent) {
                maxPercent = newPercent;
                maxIndex = i;
            }
            sum += newPercent;
        }
        // When the map also holds answers outside these five, the largest share absorbs the whole
        // gap: shares 40 and 20 end with sum -40, so 40 becomes 80.
        if (sum > -100)
            percentageStrings[maxIndex] = Integer.toString(maxPercent - sum) + "%";
        return percentageStrings;
    }
}
