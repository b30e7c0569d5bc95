/*
 * onCreateView sets the two checkboxes from the stored settings, then gives both one listener that
 * saves them and starts PushSettingsTask. It also wires the change-team button to
 * ChooseTeamActivity and the Facebook button to either logout or ConnectActivity. The Facebook
 * label is refreshed right after a logout and on every onResume, so it follows account changes
 * made in another activity.
 */
package com.garvonor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garvonor.inter.R;

/**
 * Panel with the two push switches, the way to change the favourite team, and the Facebook
 * account: connect when there is none, log out when there is one.
 */
public class SettingsFragment extends SlidingPanelFragment {

    private CheckBox liveMatchesCheckBox;
    private CheckBox topNewsCheckBox;
    private Button facebookButton;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initPanel(inflater, container, R.layout.settings_fragment, "Settings");

        liveMatchesCheckBox = (CheckBox) getPanelView().findViewById(R.id.settings_live_matches);
        topNewsCheckBox = (CheckBox) getPanelView().findViewById(R.id.settings_top_news);
        // The checkboxes are set before the listeners are attached, so restoring the saved state
        // does not trigger a save or a backend call.
        liveMatchesCheckBox.setChecked(getAppSettings().isLiveMatchEnabled());
        topNewsCheckBox.setChecked(getAppSettings().isTopNewsEnabled());
        // A single listener for both boxes, and it reads both, so toggling either one stores and
        // sends the pair.
        CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePushSettings();
            }
        };
        liveMatchesCheckBox.setOnCheckedChangeListener(pushSwitchListener);
        topNewsCheckBox.setOnCheckedChangeListener(pushSwitchListener);

        getPanelView().findViewById(R.id.settings_change_team).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getHostActivity(), ChooseTeamActivity.class);
                // The intent is marked with from_settings = true.
                intent.putExtra("from_settings", true);
                startActivity(intent);
            }
        });

        facebookButton = (Button) getPanelView().findViewById(R.id.settings_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getDataManager().hasAccount()) {
                    // No resume follows a logout, so the label is updated here.
                    getDataManager().logout();
                    showFacebookState();
                } else {
                    // The connect flow runs in ConnectActivity; the label changes when this
                    // fragment resumes afterwards.
                    Intent intent = new Intent(getHostActivity(), ConnectActivity.class);
                    intent.putExtra("from_settings", true);
                    startActivity(intent);
                }
            }
        });

        return getPanelView();
    }

    /**
     * The account may have changed in ConnectActivity, so the button is brought up to date on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        showFacebookState();
    }

    private void showFacebookState() {
        if (getDataManager().hasAccount()) {
            facebookButton.setText(R.string.settings_facebook_logout);
        } else {
            facebookButton.setText(R.string.settings_facebook_connect);
        }
    }

    /**
     * Stores both switches and sends them to the backend. The push tags follow on the host's next
     * resume.
     */
    private void savePushSettings() {
        boolean liveMatch = liveMatchesCheckBox.isChecked();
        boolean topNews = topNewsCheckBox.isChecked();
        getAppSettings().setLiveMatchEnabled(liveMatch);
        getAppSettings().setTopNewsEnabled(topNews);
        // Saved once, after both setters, so the two values are stored together.
        getAppSettings().save();
        // The order matters: PushSettingsTask reads live matches from params[0] and top news from
        // params[1]. A backend error is only printed, and the local settings stay saved.
        new PushSettingsTask().execute(liveMatch, topNews);
    }
}
