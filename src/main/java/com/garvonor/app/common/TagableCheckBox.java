package com.garvonor.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox that carries the object of its row, apart from the view tag.
 */
public class TagableCheckBox extends CheckBox {

    private Object tagChecked;

    public TagableCheckBox(Context context) {
        super(context);
    }

    public TagableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagableCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTagChecked(Object tagChecked) {
        this.tagChecked = tagChecked;
    }

    public Object getTagChecked() {
        return tagChecked;
    }
}
