/*
 * Fades the league pager's left and right arrow images as pages are selected, with a 400 ms
 * duration. It reads leagueCount from ChooseTeamActivity and both reads and writes the activity's
 * leagueIndex. leagueIndex must still hold the previously selected page when onPageSelected runs.
 * The scroll callbacks do nothing.
 */
package com.garvonor.app;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

class ChooseTeamPageChangeListener implements ViewPager.OnPageChangeListener{

	final ChooseTeamActivity activity;
	
	private final ImageView leftArrow;
	private final ImageView rightArrow;
	
	ChooseTeamPageChangeListener(ChooseTeamActivity activity, ImageView leftArrow, ImageView rightArrow){
		this.activity = activity;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
	}
			
	// Hides the arrows on the first and last page and shows them again when leaving either end
	@Override
	public void onPageSelected(int position) {
		// The duration is set on each arrow's animator before any alpha call below starts a fade.
		com.nineoldandroids.view.ViewPropertyAnimator.animate(leftArrow).setDuration(400L);
		com.nineoldandroids.view.ViewPropertyAnimator.animate(rightArrow).setDuration(400L);
		
		if(position == 0 || position == activity.leagueCount - 1){
			com.nineoldandroids.view.ViewPropertyAnimator.animate(leftArrow).alpha(0.0F);
			com.nineoldandroids.view.ViewPropertyAnimator.animate(rightArrow).alpha(0.0F);
		}else if(activity.leagueIndex == 0 || activity.leagueIndex == (activity.leagueCount - 1)){
		    com.nineoldandroids.view.ViewPropertyAnimator.animate(leftArrow).alpha(1.0F);
		    com.nineoldandroids.view.ViewPropertyAnimator.animate(rightArrow).alpha(1.0F);
		}
		// This is updated only after the checks because the else-if tests the page being left.
		// With 5 leagues, moving from page 4 to 3 fades the arrows back in, while moving from 2 to
		// 3 leaves them as they are.
		activity.leagueIndex = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}	
}
