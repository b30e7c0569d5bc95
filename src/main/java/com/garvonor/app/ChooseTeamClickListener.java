/*
 * Click listener that sends every click to returnToMain on the ChooseTeamActivity it was built
 * with.
 */
package com.garvonor.app;

import android.view.View;

class ChooseTeamClickListener implements View.OnClickListener{
	
	final ChooseTeamActivity activity;
	
	ChooseTeamClickListener(ChooseTeamActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.returnToMain();
	}
}
