// Stand-in for the pull-to-refresh library's PullToRefreshBase: a view that refreshes when pulled
// down past its top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps the refreshable view. A pull down while the view is at its top shows the refresh header;
 * a release past refreshDistance starts the refresh and calls the OnRefreshListener, and k() ends
 * it. Touches still reach the wrapped view and its own touch listener.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final int refreshDistance;

    private OnRefreshListener<T> onRefreshListener;
    private boolean pullToRefreshOverScrollEnabled;
    private boolean showIndicator = true;
    private boolean refreshing;
    private boolean pulling;
    private float pullStartY;
    private int pullDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view shows its top, so a pull down means refresh.
     */
    protected abstract boolean isReadyForPull();

    /**
     * Shows the refresh header this many pixels tall; 0 hides it.
     */
    protected abstract void showHeader(int height);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
        pullToRefreshOverScrollEnabled = enabled;
    }

    public final void setShowIndicator(boolean show) {
        showIndicator = show;
    }

    /**
     * Ends the refresh and hides the header.
     */
    public final void onRefreshComplete() {
        refreshing = false;
        showHeader(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!refreshing) {
            trackPull(event);
        }
        return super.dispatchTouchEvent(event);
    }

    private void trackPull(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = isReadyForPull();
                pullStartY = event.getY();
                pullDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && isReadyForPull()) {
                    // The view reached its top during this gesture: the pull starts here.
                    pulling = true;
                    pullStartY = event.getY();
                }
                if (pulling) {
                    // Half the finger's travel, so the header follows with some resistance.
                    pullDistance = Math.max(0, (int) (event.getY() - pullStartY) / 2);
                    showHeader(pullDistance);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling && pullDistance >= refreshDistance) {
                    refreshing = true;
                    showHeader(refreshDistance);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    showHeader(0);
                }
                pulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                showHeader(0);
                pulling = false;
                break;
        }
    }
}
