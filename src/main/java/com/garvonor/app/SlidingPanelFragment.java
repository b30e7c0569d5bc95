/*
 * Base class for fragments shown as a sliding-up panel, whose host activity is told when the panel
 * closes. A subclass builds its view with initPanel or inflatePanel, which find the sliding
 * layout, close button and drag view that onStart and onResume then use. Dismissible panels open
 * through a posted task and close through the close button or a key_close_fragment local
 * broadcast. Closing ends in onPanelCollapsed, which removes the fragment and calls the host's
 * onFragmentClosed. Preferences, AQuery, Gson and the data client are kept here for subclasses.
 */
package com.garvonor.app;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.androidquery.AQuery;
import com.garvonor.app.common.PanelSlideListener;
import com.garvonor.app.common.SlidingUpPanelLayout;
import com.garvonor.data.GarvonorClient;
import com.garvonor.inter.R;
import com.google.gson.Gson;

public abstract class SlidingPanelFragment extends Fragment implements PanelSlideListener {

    private FragmentStateListener stateListener;
    private FragmentActivity hostActivity;
    private CloseFragmentReceiver closeReceiver;
    SlidingUpPanelLayout slidingLayout;
    private boolean dismissible;
    private AppPreferences appSettings;
    private AQuery aquery;
    private Gson gson;
    private View dragView;
    private View panelView;
    private GarvonorClient dataManager;
    private Button closeButton;
    private String screenName;
    private double panelHeightRatio;

    /**
     * Always dismissible with a height ratio of 0, so onResume sets a panel height of 0 until
     * resizePanel is called.
     */
    protected void initPanel(LayoutInflater inflater, ViewGroup container, int layoutId, String screenName) {
        inflatePanel(inflater, container, layoutId, screenName, true, 0);
    }

    protected void inflatePanel(LayoutInflater inflater, ViewGroup container, int layoutId,
                                String screenName, boolean dismissible, double relativeHeight) {
        panelView = inflater.inflate(layoutId, container, false);
        // Kept so onResume can recompute the height from the stored base height; for example, a
        // base of 900 px and a ratio of 0.5 give 450 px.
        panelHeightRatio = relativeHeight;
        slidingLayout = (SlidingUpPanelLayout) panelView.findViewById(R.id.sliding_layout);
        closeButton = (Button) panelView.findViewById(R.id.close);
        dragView = panelView.findViewById(R.id.draggable_view);
        this.screenName = screenName;
        this.dismissible = dismissible;
        // Dismissible panels expand through the view's message queue; others expand at once.
        if (dismissible) {
            slidingLayout.post(new ShowPanelRunnable(this));
        } else {
            slidingLayout.expandPane();
        }
        slidingLayout.setShadowDrawable(getResources().getDrawable(R.drawable.top_shadow));
        TypefaceManager.getInstance(getActivity()).applyTypeface(panelView);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a FragmentActivity that implements FragmentStateListener, otherwise
        // attaching throws ClassCastException.
        hostActivity = (FragmentActivity) activity;
        if (activity instanceof FragmentStateListener)
            stateListener = (FragmentStateListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implemenet FragmentStateListener");
        appSettings = AppPreferences.getInstance(activity);
        aquery = new AQuery(activity);
        gson = new Gson();
        dataManager = Application.getDataManager();
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(screenName);
        // Only dismissible panels listen for the close broadcast and get a close-button handler;
        // onStop unregisters the receiver.
        if (dismissible) {
            closeReceiver = new CloseFragmentReceiver(this);
            LocalBroadcastManager.getInstance(hostActivity).registerReceiver(closeReceiver, new IntentFilter("key_close_fragment"));
        }
        if (dismissible)
            closeButton.setOnClickListener(new CloseButtonClickListener(this));
    }

    @Override
    public void onResume() {
        applyDragView();
        // The height is recomputed on every resume from the current preference value.
        slidingLayout.setPanelHeight((int) (appSettings.getPanelBaseHeight() * panelHeightRatio));
        // Set here so collapse and expand events reach this fragment.
        slidingLayout.setPanelSlideListener(this);
        super.onResume();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(closeReceiver);
        super.onStop();
    }

    // Removes this fragment from the host and tells the host it was closed.
    @Override
    public void onPanelCollapsed(View panel) {
        // commitAllowingStateLoss lets the removal go through even after the host has saved its
        // state.
        hostActivity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        stateListener.onFragmentClosed();
    }

    @Override
    public void onPanelExpanded(View panel) {
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    // A panel not yet open (its opening still pending) has nothing to slide, so it closes at once.
    protected void collapsePanel() {
        // isLaidOut covers a layout that has not been measured yet; in both cases onPanelCollapsed
        // runs directly and removes the fragment without animating.
        if (!isPanelExpanded() || !ViewCompat.isLaidOut(slidingLayout)) {
            onPanelCollapsed(slidingLayout);
            return;
        }
        slidingLayout.collapsePane();
    }

    private void applyDragView() {
        slidingLayout.setDragView(dragView);
    }

    public AppPreferences getAppSettings() {
        return appSettings;
    }

    public AQuery getAquery() {
        return aquery;
    }

    public FragmentActivity getHostActivity() {
        return hostActivity;
    }

    public View getPanelView() {
        return panelView;
    }

    public GarvonorClient getDataManager() {
        return dataManager;
    }

    public Gson getGson() {
        return gson;
    }

    public void showPanel() {
        slidingLayout.expandPane();
    }

    public void resizePanel(double relativeSize) {
        // Uses the same formula as onResume; for example, a relative size of 0.3 on a base of 1000
        // px gives 300 px. The drag view is looked up again from the panel view.
        slidingLayout.setPanelHeight((int) (appSettings.getPanelBaseHeight() * relativeSize));
        slidingLayout.setDragView(getPanelView().findViewById(R.id.draggable_view));
    }

    public boolean isPanelExpanded() {
        return slidingLayout.isExpanded();
    }

    public SlidingUpPanelLayout getSlidingLayout() {
        return slidingLayout;
    }
}
