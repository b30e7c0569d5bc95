package com.garvonor.app.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds two children: the view below (child 0, filling the layout) and a panel of the same size
 * (child 1) that slides up over it. Expanded, the panel covers the layout; collapsed, only its top
 * strip of panelHeight pixels shows at the bottom. The slide offset is 0 expanded and 1 collapsed.
 * Dragging the drag view moves the panel, and on release it settles to the nearer end (or the end
 * it is flung to). The listener hears every move, and hears onPanelExpanded / onPanelCollapsed
 * when the panel comes to rest at the other end than before.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_EXPANDED = 0;
    private static final int STATE_COLLAPSED = 1;

    private final ViewDragHelper dragHelper;
    private View panel;
    private View dragView;
    private Drawable shadowDrawable;
    private int shadowHeight;
    private PanelSlideListener panelSlideListener;
    private int panelHeight;
    private int slideRange;
    private float slideOffset = 1;
    private int restState = STATE_UNKNOWN;
    private boolean firstLayout = true;
    private boolean dragViewHit;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        panel = getChildAt(1);
        // Touches on the panel stay on it and do not reach the view below.
        panel.setClickable(true);
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public void setShadowDrawable(Drawable drawable) {
        shadowDrawable = drawable;
        shadowHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight()
                : DisplayUtils.dpToPx(getContext(), 4);
        invalidate();
    }

    public void setDragView(View view) {
        dragView = view;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    /**
     * Before the first layout this only marks the panel expanded; afterwards it slides up.
     */
    public void expandPane() {
        slideTo(0);
    }

    public void collapsePane() {
        slideTo(1);
    }

    public boolean isExpanded() {
        return slideOffset == 0;
    }

    private void slideTo(float offset) {
        if (firstLayout) {
            slideOffset = offset;
            return;
        }
        // A new slide cancels the drag helper's pending report of the end the last slide reached: report it first.
        onPanelAtRest();
        if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), (int) (offset * slideRange))) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        slideRange = Math.max(height - panelHeight, 0);
        getChildAt(0).layout(0, 0, width, height);
        int top = Math.round(slideOffset * slideRange);
        panel.layout(0, top, width, top + height);
        if (firstLayout) {
            firstLayout = false;
            restState = isExpanded() ? STATE_EXPANDED : STATE_COLLAPSED;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragViewHit = isDragViewUnder((int) ev.getX(), (int) ev.getY());
        }
        if (!dragViewHit || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragViewHit) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    private boolean isDragViewUnder(int x, int y) {
        if (dragView == null) {
            return false;
        }
        int[] viewLocation = new int[2];
        int[] parentLocation = new int[2];
        dragView.getLocationOnScreen(viewLocation);
        getLocationOnScreen(parentLocation);
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + dragView.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + dragView.getHeight();
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (shadowDrawable != null && panel != null) {
            shadowDrawable.setBounds(panel.getLeft(), panel.getTop() - shadowHeight,
                    panel.getRight(), panel.getTop());
            shadowDrawable.draw(canvas);
        }
    }

    private void onPanelAtRest() {
        int state = slideOffset == 0 ? STATE_EXPANDED : slideOffset == 1 ? STATE_COLLAPSED : STATE_UNKNOWN;
        if (state == STATE_UNKNOWN || state == restState) {
            return;
        }
        restState = state;
        if (panelSlideListener != null) {
            if (state == STATE_EXPANDED) {
                panelSlideListener.onPanelExpanded(panel);
            } else {
                panelSlideListener.onPanelCollapsed(panel);
            }
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == panel && dragViewHit;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // setting a state drops the pending idle report, so a drag that catches a settled panel reports its end too
            if (state != ViewDragHelper.STATE_SETTLING) {
                onPanelAtRest();
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            slideOffset = slideRange > 0 ? (float) top / slideRange : 0;
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(panel, slideOffset);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean collapse = yvel > 0 || (yvel == 0 && slideOffset > 0.5f);
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), collapse ? slideRange : 0);
            invalidate();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.min(Math.max(top, 0), slideRange);
        }
    }
}
