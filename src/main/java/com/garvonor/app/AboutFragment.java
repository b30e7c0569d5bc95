/*
 * Shows the static About layout as a sliding panel titled "About". One fragment object is kept in
 * a static field and reused by getInstance.
 */
package com.garvonor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvonor.inter.R;

public class AboutFragment extends SlidingPanelFragment {

    private static AboutFragment instance;

    public AboutFragment() {
    }

    /**
     * Creates the fragment on the first call only. Each later call returns that same object, so
     * its state lasts as long as the process does.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            instance = new AboutFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initPanel(inflater, container, R.layout.about_fragment,
                "About");

        return this.getPanelView();
    }
}
