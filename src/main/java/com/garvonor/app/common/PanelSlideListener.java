package com.garvonor.app.common;

import android.view.View;

/**
 * Told by SlidingUpPanelLayout how its panel moves. The offset is 0 when the panel is expanded and
 * 1 when it is collapsed.
 */
public interface PanelSlideListener {

    void onPanelSlide(View panel, float slideOffset);

    void onPanelCollapsed(View panel);

    void onPanelExpanded(View panel);
}
