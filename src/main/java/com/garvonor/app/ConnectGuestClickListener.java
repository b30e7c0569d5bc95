/*
 * Click listener for continuing as a guest. It returns to the main screen, then logs a Login
 * tracker event labelled with the favourite team's name read from GarvonorClient.
 */
package com.garvonor.app;

import android.view.View;

import com.garvonor.data.GarvonorClient;

class ConnectGuestClickListener implements View.OnClickListener{
	
	private final GarvonorClient accountManager;
	
	final ConnectActivity activity;
	
	ConnectGuestClickListener(ConnectActivity activity, GarvonorClient accountManager){
		this.activity = activity;
		this.accountManager = accountManager;
	}

	@Override
	public void onClick(View v) {
		activity.returnToMain();
		
		AnalyticsTracker.getInstance().trackEvent(activity, "Login", "User continue as guest with team",
				accountManager.getFavoriteTeam().getName());
	}	
}
