/*
 * Dialog listener that starts TeamRegistrationTask2 with the client's current favourite team.
 * Navigation and the error toast are left to that task's onRegistered.
 */
package com.garvonor.app;

import android.content.DialogInterface;

import com.garvonor.data.GarvonorClient;

class ConnectTeamConfirmListener implements DialogInterface.OnClickListener{
	
	private final GarvonorClient accountManager;
	
	final ConnectActivity activity;
	
	ConnectTeamConfirmListener(ConnectActivity activity, GarvonorClient accountManager){
		this.activity = activity;
		this.accountManager = accountManager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new TeamRegistrationTask2(activity).execute(accountManager.getFavoriteTeam());
	}
	
}
