/*
 * Runnable that sets ChooseTeamActivity.exitArmed back to false each time it runs.
 */
package com.garvonor.app;

class ChooseTeamResetScrollRunnable implements Runnable{
	
	final ChooseTeamActivity activity;
	
	ChooseTeamResetScrollRunnable(ChooseTeamActivity activity){
		this.activity = activity;	
	}

	@Override
	public void run() {
		activity.exitArmed = false;
	}
}
