/*
 * Shows a bubble of five reactions for one article, lets the user pick one, then shows each
 * reaction's share of votes together with share buttons. The article arrives as JSON in the
 * arguments and is parsed in onCreate; onCreateView binds views, places the bubble and, when a
 * selection is already stored for the article, starts a display-only ReactionTask. A tap on a
 * reaction starts a recording ReactionTask, which calls back into disableReactionClicks,
 * saveReaction, loadImages and showPercentages. Selections live in a static map persisted through
 * AppPreferences. A receiver registered between onStart and onStop listens for the action that
 * sendCloseBroadcast sends.
 */
package com.garvonor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garvonor.app.common.BooleanCache;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.listeners.ShareListener;
import com.garvonor.data.model.Article;
import com.garvonor.data.model.FeedItem;
import com.garvonor.inter.R;
import com.google.gson.Gson;

import java.util.Hashtable;

public class ReactionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so all instances share them; onCreate reassigns both, and reactionSelections maps
     * article id to chosen reaction index and is written back by saveReaction.
     */
    private static AppPreferences prefs;
    private static BooleanCache<String, Integer> reactionSelections;
    String articleUrl;
    Article article;
    /**
     * Id of a vote not yet handed to SaveAnswerTask; set and cleared by ReactionTask and checked
     * in onStop.
     */
    String reactionId;

    /**
     * Null until a reaction is chosen for this article; when set, loadImages shows disabled images
     * and the share buttons use it as the index of the text they send.
     */
    Integer selectedIndex;
    private LinearLayout reactionButtonsLayout;
    private LinearLayout[] reactionLayouts;
    private TextView[] reactionTexts;
    private LinearLayout percentageLayout;
    TextView[] percentageTexts;
    private String selectedReactionText;
    Activity activity;
    RelativeLayout progressBar;
    private RelativeLayout cheerLayout;
    private ShareListener shareListener;
    private ReactionsOverlayListener overlayListener;
    /**
     * The last ReactionTask started, kept so onStop can cancel it while it runs.
     */
    private AsyncTask<String, Void, Hashtable<String,Integer>> loadTask;
    private CloseReactionReceiver closeReceiver;

    public static ReactionsFragment newInstance(Article article) {
        return newInstance(article, -1);
    }

    /**
     * A negative yPosition leaves the y key out, and applyBubbleOffset reads a missing key as 0,
     * the same as a yPosition of 0, so no margin is set. The article is stored as a JSON string
     * and parsed back in onCreate.
     */
    public static ReactionsFragment newInstance(Article article, int yPosition) {
        ReactionsFragment fragment = new ReactionsFragment();
        Bundle bundle;

        if (yPosition >= 0) {
            bundle = new Bundle(2);
            bundle.putInt("y_coordination_to_open_bubblr", yPosition);
        } else {
            bundle = new Bundle(1);
        }
        bundle.putString("article", new Gson().toJson(article));
        fragment.setArguments(bundle);

        return fragment;
    }

    public ReactionsFragment() {
    }

    /**
     * Host callbacks are bound before super.onAttach, so a host lacking ShareListener or
     * ReactionsOverlayListener fails with ClassCastException at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        bindHostCallbacks();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance(activity);
        reactionSelections = prefs.getReactionSelections();
        Gson gson = new Gson();
        Bundle args = getArguments();
        selectedReactionText = "";
        article = gson.fromJson(args.getString("article"), Article.class);
        articleUrl = article.getArticleUrl();
        // The article must carry at least five reactions, since setReactionTexts, loadImages and
        // computePercentages index them 0 to 4.
        reactionTexts = new TextView[5];
        percentageTexts = new TextView[5];
        reactionLayouts = new LinearLayout[5];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reactions_layout, container, false);
        // bindViews must run first, because setReactionTexts, loadImages' share of state and
        // animateIn use the views it binds.
        bindViews(view);
        applyBubbleOffset(view);
        selectedIndex = reactionSelections.get(article.getId());

        loadImages(view);
        setReactionTexts();
        animateIn();
        // A stored selection starts a display-only ReactionTask, so an article already voted on
        // opens showing its shares.
        if (selectedIndex != null) {
            loadTask = new ReactionTask(this, false).execute("");
        }
        TypefaceManager.getInstance(activity).applyTypeface(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered for the action string sendCloseBroadcast uses and unregistered in onStop, so
        // close requests reach only a started fragment.
        closeReceiver = new CloseReactionReceiver(this);
        LocalBroadcastManager.getInstance(activity).registerReceiver(closeReceiver, new IntentFilter("key_close_reaction_fragment"));
    }

    @Override
    public void onStop() {
        // Sent on every stop, whether or not a vote was made.
        MainActivity.sendRefreshBroadcast(activity, article.getId());
        // A load still running at stop is cancelled with interruption before the host-side call
        // below, which closes the bubble and tells the host that its overlay is gone.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            overlayListener.setOverlayActive(false);
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        // ReactionTask sets reactionId for a new vote and clears it once that vote has been sent. A
        // non-null value here is sent by SaveAnswerTask at stop.
        if (reactionId != null) {
            new SaveAnswerTask(this).execute(reactionId);
        }

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeReceiver);
        super.onStop();
    }

    private void animateIn() {
        // overlayListener comes from onAttach and cheerLayout from bindViews, so this must run after
        // both.
        overlayListener.setOverlayActive(true);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(createScaleInAnimation());
        set.addAnimation(createFadeInAnimation());
        cheerLayout.startAnimation(set);
    }

    /**
     * Bottom margin is screen height minus y minus 85 dp with a stored selection, or 75 dp
     * without; for example screen height 1920 and y 1200 give 720 minus the pixel size of 75 dp.
     * The selection is read from preferences because the field is set only after this call, and
     * the local name shadows it.
     */
    private void applyBubbleOffset(View view) {
        int y = getArguments().getInt("y_coordination_to_open_bubblr");
        if (y != 0) {
            Integer selectedIndex = AppPreferences.getInstance(activity).getReactionSelections().get(article.getId());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            lp.setMargins(0,0,0,
                    selectedIndex != null ?
                            prefs.getScreenHeight() - y - DisplayUtils.toPixels(activity, 85)
                            : prefs.getScreenHeight() - y - DisplayUtils.toPixels(activity, 75));
            view.setLayoutParams(lp);
        }
    }

    private void setReactionTexts() {
        for (int i = 0; i < reactionTexts.length; ++i) {
            // Each text view gets its reaction's text; onClick later reads these texts for sharing
            // and analytics.
            reactionTexts[i].setText(article.getReactions().get(i).getText());
        }
    }

    private void animateOut() {
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(createScaleOutAnimation());
        set.addAnimation(createFadeOutAnimation());
        // With no bound layout there is nothing to animate, so the fragment is removed at once;
        // otherwise DismissAnimationListener is attached to the running set.
        if (cheerLayout != null) {
            cheerLayout.startAnimation(set);
            set.setAnimationListener(new DismissAnimationListener(this));
        } else {
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Called from onCreateView and again by ReactionTask after results arrive; a null view, as
     * after the view is gone, does nothing.
     */
    final void loadImages(View view) {
        if (view != null) {
            AQuery aq = new AQuery(getActivity());

            ImageView imageViews[] = new ImageView[]{
                    (ImageView) view.findViewById(R.id.reaction_image_0),
                    (ImageView) view.findViewById(R.id.reaction_image_1),
                    (ImageView) view.findViewById(R.id.reaction_image_2),
                    (ImageView) view.findViewById(R.id.reaction_image_3),
                    (ImageView) view.findViewById(R.id.reaction_image_4)
            };

            for (int i = 0; i < imageViews.length; ++i) {
                // scratchImage is a scratch view used only to obtain the pressed and idle drawables. It
                // is never added to the layout.
                ImageView scratchImage = new ImageView(activity);
                aq.id(scratchImage).image(article.getReactions().get(i).getImagePressedUrl());
                Drawable pressed = scratchImage.getDrawable();
                aq.id(scratchImage).image(article.getReactions().get(i).getImageIdleUrl());
                Drawable idle = scratchImage.getDrawable();
                // With a selection, every button gets its disabled image and the chosen one is
                // overwritten with its pressed image after the loop; without one, each gets its
                // idle image and, when both scratch drawables exist, a state list that shows
                // pressed while touched.
                if (selectedIndex != null) {
                    aq.id(imageViews[i]).image(article.getReactions().get(i).getImageDisabledUrl());
                } else {
                    aq.id(imageViews[i]).image(article.getReactions().get(i).getImageIdleUrl());
                    if (pressed != null && idle != null) {
                        StateListDrawable listDrawable = new StateListDrawable();
                        // The pressed entry must precede the empty state set, because a state list
                        // uses the first matching entry and the empty set matches every state.
                        listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
                        listDrawable.addState(new int[]{}, idle);
                        imageViews[i].setImageDrawable(listDrawable);
                    }
                }
            }
            if (selectedIndex != null) {
                aq.id(imageViews[selectedIndex]).image(article.getReactions().get(selectedIndex).getImagePressedUrl());
            }
        }
    }

    /**
     * Closes the bubble when forced or when the point lies outside isPointInside's area; an
     * unforced touch inside leaves it open.
     */
    public void handleTouch(boolean forceClose, int y, int x) {
        if (forceClose || !isPointInside(y, x)) {
            overlayListener.setOverlayActive(false);
            animateOut();
        }
    }

    /**
     * Inside means strictly within cheerLayout's on-screen rectangle with 20 dp trimmed from the
     * bottom and right, where the right edge uses the root view's width from cheerLayout's left.
     * With no view it returns false, so any unforced touch closes.
     */
    private boolean isPointInside(int y, int x) {
        boolean inside = false;
        View view = getView();
        if (view != null) {
            int[] location = new int[2];
            cheerLayout.getLocationOnScreen(location);
            if (y > location[1] && y < location[1] + cheerLayout.getHeight() - DisplayUtils.toPixels(activity, 20)
                    && x > location[0] && x < location[0] + view.getWidth() - DisplayUtils.toPixels(activity, 20)) {
                inside = true;
            }
        }
        return inside;
    }

    /**
     * The three share buttons and five reaction layouts all route clicks to onClick, which tells
     * them apart by id.
     */
    private void bindViews(View view) {
        cheerLayout = (RelativeLayout) view.findViewById(R.id.cheer_layout_to_animate);
        progressBar = (RelativeLayout) view.findViewById(R.id.cheer_progressbar);
        view.findViewById(R.id.facebook_share).setOnClickListener(this);
        view.findViewById(R.id.twitter_share).setOnClickListener(this);
        view.findViewById(R.id.default_share).setOnClickListener(this);
        percentageLayout = (LinearLayout) view.findViewById(R.id.reactions_precentage_layout);
        reactionButtonsLayout = (LinearLayout) view.findViewById(R.id.reations_btn_layout);
        reactionLayouts[0] = (LinearLayout) view.findViewById(R.id.reaction_0);
        reactionLayouts[1] = (LinearLayout) view.findViewById(R.id.reaction_1);
        reactionLayouts[2] = (LinearLayout) view.findViewById(R.id.reaction_2);
        reactionLayouts[3] = (LinearLayout) view.findViewById(R.id.reaction_3);
        reactionLayouts[4] = (LinearLayout) view.findViewById(R.id.reaction_4);
        reactionTexts[0] = (TextView) view.findViewById(R.id.reaction_text_0);
        reactionTexts[1] = (TextView) view.findViewById(R.id.reaction_text_1);
        reactionTexts[2] = (TextView) view.findViewById(R.id.reaction_text_2);
        reactionTexts[3] = (TextView) view.findViewById(R.id.reaction_text_3);
        reactionTexts[4] = (TextView) view.findViewById(R.id.reaction_text_4);
        percentageTexts[0]  = (TextView) view.findViewById(R.id.reaction_precentage_0);
        percentageTexts[1]  = (TextView) view.findViewById(R.id.reaction_precentage_1);
        percentageTexts[2]  = (TextView) view.findViewById(R.id.reaction_precentage_2);
        percentageTexts[3]  = (TextView) view.findViewById(R.id.reaction_precentage_3);
        percentageTexts[4]  = (TextView) view.findViewById(R.id.reaction_precentage_4);

        for (LinearLayout button : reactionLayouts) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Both scale animations pivot at 10% of the width and the bottom edge and last 200 ms;
     * AnimationSet(false) lets each child keep its own interpolator.
     */
    private ScaleAnimation createScaleInAnimation() {
        ScaleAnimation animation = new ScaleAnimation(0.15f, 1.0f, 0.15f, 1.0f, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setInterpolator(new OvershootInterpolator(1.1f));
        animation.setDuration(200L);
        return animation;
    }

    private ScaleAnimation createScaleOutAnimation() {
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200L);
        return animation;
    }

    private AlphaAnimation createFadeInAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0.15f, 1f);
        animation.setDuration(200L);
        return animation;
    }

    /**
     * Fades only to 0.15 alpha while the paired scale shrinks the layout to zero.
     */
    private AlphaAnimation createFadeOutAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.15f);
        animation.setDuration(200L);
        return animation;
    }

    /**
     * The share cases need selectedIndex set, since they index reactionTexts with it.
     */
    @Override
    public void onClick(View v) {
        int i = -1;
        switch (v.getId()) {
            case R.id.facebook_share:
                shareListener.onShareArticle(article, 2, (String) reactionTexts[selectedIndex].getText());
                AnalyticsTracker.getInstance().trackEvent(activity,
                        "reactions", "User pressed share reaction to: Facebook", articleUrl);
                return;
            case R.id.twitter_share:
                shareListener.onShareArticle(article, 1, (String) reactionTexts[selectedIndex].getText());
                AnalyticsTracker.getInstance().trackEvent(activity,
                        "reactions", "User shared reaction on: Twitter", articleUrl);
                return;
            case R.id.default_share:
                shareListener.onShareArticle(article, 0, (String) reactionTexts[selectedIndex].getText());
                AnalyticsTracker.getInstance().trackEvent(activity,
                        "reactions", "User shared reaction on: Default Share", articleUrl);
                return;
            case R.id.reaction_0:
                i = 0;
                break;
            case R.id.reaction_1:
                i = 1;
                break;
            case R.id.reaction_2:
                i = 2;
                break;
            case R.id.reaction_3:
                i = 3;
                break;
            case R.id.reaction_4:
                i = 4;
                break;
        }
        // Text and index are stored before the recording ReactionTask starts, because the task
        // saves selectedIndex while it runs.
        if (i != -1) {
            selectedReactionText = (String) reactionTexts[i].getText();
            selectedIndex = i;
            loadTask = new ReactionTask(this, true).execute(article.getReactions().get(i).getId());
            String url = article.getReactions().get(i).getImageIdleUrl();
            String name;
            try {
                // Takes the idle image file name between the last slash and the last underscore,
                // so a URL ending in /happy_idle.png gives happy. A URL with no underscore after
                // its last slash makes substring throw, and the reaction text is used instead.
                name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('_'));
            } catch (Exception e) {
                name = selectedReactionText;
            }
            AnalyticsTracker.getInstance().trackEvent(activity, "reactions", "User tapped on reaction: " + name, articleUrl);
        }
    }

    /**
     * Called by ReactionTask before fetching, so no second vote can start; nothing in the fragment
     * re-enables them.
     */
    final void disableReactionClicks() {
        for (LinearLayout button: reactionLayouts) {
            button.setClickable(false);
        }
    }

    /**
     * Writes into the shared static map and persists it, so setFeedIcon and later instances see
     * the choice.
     */
    void saveReaction(int index) {
        reactionSelections.put(article.getId(), index);
        prefs.setReactionSelections(reactionSelections);
        prefs.save();
    }

    final void showPercentages() {
        float percentageHeight = getResources().getDimension(R.dimen.reactions_precentage_and_share_btns_height);
        // Rounds with an extra step up when the fraction is 0.5 or more: 40.3 becomes 40, while
        // 40.6 becomes 41.6 and then 42.
        percentageHeight = Math.round(percentageHeight < Math.round(percentageHeight) ? percentageHeight + 1 : percentageHeight);
        percentageLayout.setVisibility(View.VISIBLE);
        // With the pivot at the layout's bottom, scaleY from 0 grows it upward while the button
        // row slides up from that same height to 0, both over 200 ms.
        ViewHelper.setPivotY(percentageLayout, percentageHeight);
        ObjectAnimator scaleIn = ObjectAnimator.ofFloat(percentageLayout, "scaleY", 0f, 1f);
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(reactionButtonsLayout, "translationY", percentageHeight, 0f);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(200L);
        set.playTogether(slideUp, scaleIn);
        set.start();
    }

    private void bindHostCallbacks() {
        if (activity instanceof ShareListener) {
            shareListener = (ShareListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet ShareListener");
        }
        if (activity instanceof ReactionsOverlayListener) {
            overlayListener = (ReactionsOverlayListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet ReactionsOverlayListener");
        }
    }

    /**
     * A stored selection shows that reaction's pressed image at 19 dp height, otherwise the cheer
     * selector at 37 dp. The image view's parameters are cast to LinearLayout ones and edited in
     * place, so its parent must be a LinearLayout.
     */
    public static void setFeedIcon(ImageView imageView, FeedItem feedItem, Context context) {
        Integer index = AppPreferences.getInstance(context).getReactionSelections().get(feedItem.getId());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        if (index != null) {
            params.height = DisplayUtils.toPixels(context, 19);
            AQuery aq = new AQuery(context);
            aq.id(imageView).image(feedItem.getArticle().getReactions().get(index).getImagePressedUrl());
        } else {
            params.height = DisplayUtils.toPixels(context, 37);
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.selector_count_cheer));
        }
        imageView.setLayoutParams(params);
    }

    /**
     * forceClose travels under the should_consider_y_coordination key beside the two coordinates;
     * ReactionTask sends true with zeros when no counts could be loaded.
     */
    public static void sendCloseBroadcast(Context context, boolean forceClose, int yCoordinate, int xCoordinate) {
        Intent intent = new Intent();
        intent.setAction("key_close_reaction_fragment");
        intent.putExtra("y_coordination", yCoordinate);
        intent.putExtra("x_coordination", xCoordinate);
        intent.putExtra("should_consider_y_coordination", forceClose);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
