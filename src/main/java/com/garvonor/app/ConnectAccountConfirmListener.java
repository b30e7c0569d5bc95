/*
 * Dialog listener that starts TeamRegistrationTask2 to register the given account's team as
 * favourite. It then calls returnToMain at once, without waiting for the task to finish.
 */
package com.garvonor.app;

import android.content.DialogInterface;

import com.garvonor.data.model.Account;

class ConnectAccountConfirmListener implements DialogInterface.OnClickListener{
	private final Account account;

    final ConnectActivity activity;
	
	ConnectAccountConfirmListener(ConnectActivity activity, Account account){
        this.activity = activity;
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new TeamRegistrationTask2(activity).execute(account.getTeam());    				
		activity.returnToMain();
	}	
}
