// Stand-in for the viewpager extensions' PagerSlidingTabStrip: a row of tabs, one per page of its
// ViewPager, with an indicator under the current one.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Each tab shows its page's title, and its logo when the pager is a CustomViewPager set to show
 * images. A tap on a tab moves the pager there; page changes move the indicator, scroll the
 * strip to keep the current tab in view, and go on to the listener given with
 * setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;

    private int currentPosition;
    private float currentPositionOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private int indicatorHeight;
    private int dividerPadding;
    private int dividerWidth;
    private int tabPadding;
    private int tabWidthInPx;
    private int tabTextSize = 14;
    private int tabTextColor = 0xFF666666;
    private int logoSize;
    private boolean expandTabs;
    private boolean smoothScrollOnTabPress;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorHeight = dpToPx(3);
        dividerPadding = dpToPx(12);
        dividerWidth = dpToPx(1);
        tabPadding = dpToPx(24);
        logoSize = dpToPx(32);

        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(0xFF666666);
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dividerWidth);
        dividerPaint.setColor(0x33FFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        pager = viewPager;
        // This stub adds its listener next to any others the pager has. The library's strip sets
        // it with the pager's setOnPageChangeListener instead, which replaces a listener set there
        // before.
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    /**
     * Builds the tabs again from the pager's adapter and logos.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives an empty strip in this stub. The library's setViewPager
        // throws an IllegalStateException for such a pager.
        int tabCount = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title == null ? "" : title);
        }
        currentPosition = Math.min(pager.getCurrentItem(), Math.max(tabCount - 1, 0));
        currentPositionOffset = 0f;
        updateTabStyles();
        requestLayout();
        invalidate();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position, smoothScrollOnTabPress);
            }
        });

        Drawable logo = logoAt(position);
        if (logo != null) {
            setLogoBounds(logo);
            tab.setCompoundDrawablePadding(dpToPx(4));
            if (((CustomViewPager) pager).isImageAboveText()) {
                tab.setCompoundDrawables(null, logo, null, null);
            } else {
                tab.setCompoundDrawables(logo, null, null, null);
            }
        }
        tabsContainer.addView(tab);
    }

    private Drawable logoAt(int position) {
        if (!(pager instanceof CustomViewPager)) {
            return null;
        }
        CustomViewPager customPager = (CustomViewPager) pager;
        List<Drawable> drawables = customPager.getDrawableList();
        if (!customPager.isWithImage() || drawables == null || position >= drawables.size()) {
            return null;
        }
        return drawables.get(position);
    }

    /**
     * Fits the logo in a logoSize square, keeping its proportions.
     */
    private void setLogoBounds(Drawable logo) {
        int width = logo.getIntrinsicWidth();
        int height = logo.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            logo.setBounds(0, 0, logoSize, logoSize);
        } else if (width >= height) {
            logo.setBounds(0, 0, logoSize, logoSize * height / width);
        } else {
            logo.setBounds(0, 0, logoSize * width / height, logoSize);
        }
    }

    private void updateTabStyles() {
        setFillViewport(expandTabs);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            LinearLayout.LayoutParams params;
            if (expandTabs) {
                params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            } else if (tabWidthInPx > 0) {
                params = new LinearLayout.LayoutParams(tabWidthInPx, LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            tab.setLayoutParams(params);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
            tab.setTextColor(tabTextColor);
            tab.setSelected(i == currentPosition);
        }
    }

    private void scrollToChild(int position, int offset) {
        if (position >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // Centres the tab in the strip as far as the strip can scroll.
        scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            scrollToChild(currentPosition, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tabCount = tabsContainer.getChildCount();
        if (tabCount == 0 || currentPosition >= tabCount) {
            return;
        }
        int height = getHeight();

        // The indicator slides from the current tab towards the next one as the page scrolls.
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            left = left + currentPositionOffset * (nextTab.getLeft() - left);
            right = right + currentPositionOffset * (nextTab.getRight() - right);
        }
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);

        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeightPx) {
        indicatorHeight = indicatorHeightPx;
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        dividerPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    public void setDividerPadding(int dividerPaddingPx) {
        dividerPadding = dividerPaddingPx;
        invalidate();
    }

    public void setTextColor(int textColor) {
        tabTextColor = textColor;
        updateTabStyles();
    }

    /**
     * The size in sp.
     */
    public void setTextSize(int textSizeSp) {
        tabTextSize = textSizeSp;
        updateTabStyles();
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        tabPadding = paddingPx;
        updateTabStyles();
    }

    public void setTabWidthInPx(int widthPx) {
        tabWidthInPx = widthPx;
        updateTabStyles();
    }

    /**
     * The tabs share the strip's width equally.
     */
    public void expandTabs() {
        expandTabs = true;
        updateTabStyles();
    }

    public void setShoudSmoothAnimteWhenTabPressed(boolean smooth) {
        smoothScrollOnTabPress = smooth;
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            if (position < tabsContainer.getChildCount()) {
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A settling scroll moves the indicator through onPageScrolled; otherwise it jumps.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = position;
                currentPositionOffset = 0f;
                scrollToChild(position, 0);
                invalidate();
            }
            for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                tabsContainer.getChildAt(i).setSelected(i == position);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }
}
