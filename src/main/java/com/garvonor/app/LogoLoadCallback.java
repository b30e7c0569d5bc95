package com.garvonor.app;

import com.garvonor.app.common.ImageLoader;

/**
 * Registered with the ImageLoader for logos that were not ready; when they arrive, the tabs get
 * the loaded logos.
 */
public class LogoLoadCallback {

    final MainFragment fragment;
    final ImageLoader imageLoader;

    LogoLoadCallback(MainFragment fragment, ImageLoader imageLoader) {
        this.fragment = fragment;
        this.imageLoader = imageLoader;
    }

    public void onLogosLoaded() {
        fragment.pager.setDrawableList(fragment.loadLogoDrawables());
        fragment.tabs.notifyDataSetChanged();
    }
}
