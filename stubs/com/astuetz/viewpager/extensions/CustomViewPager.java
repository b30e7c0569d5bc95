// Stand-in for the customized ViewPager of the viewpager extensions: a ViewPager that also holds a
// logo per page for its PagerSlidingTabStrip.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.List;

/**
 * Logo i belongs to page i. The tab strip shows them when withImage is set, above the title when
 * imageAboveText is set, else beside it.
 */
public class CustomViewPager extends ViewPager {

    private List<Drawable> drawableList;
    private boolean imageAboveText;
    private boolean withImage;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableList(List<Drawable> drawables) {
        drawableList = drawables;
    }

    public List<Drawable> getDrawableList() {
        return drawableList;
    }

    public void setIsImageAboveText(boolean aboveText) {
        imageAboveText = aboveText;
    }

    public boolean isImageAboveText() {
        return imageAboveText;
    }

    public void setWithImage(boolean withImage) {
        this.withImage = withImage;
    }

    public boolean isWithImage() {
        return withImage;
    }
}
