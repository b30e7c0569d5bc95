/*
 * Runs the main feed inside a sliding panel: a ViewPager under a tab strip, with one page per
 * category, then the favorite team, the favorite league, the followed leagues and the followed
 * teams. Cached categories are shown at once when there are any, while CategoriesLoadTask loads
 * fresh ones in the background. showCategories builds the feed items, then builds the pager and
 * tabs from them. Panel slide callbacks cross-fade the two menu buttons, set the shadow overlay's
 * alpha and tell the host through PanelListener. Page changes report the time spent on the page
 * left, fade the edge shadows and mark the new page's fragment.
 */
package com.garvonor.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.astuetz.viewpager.extensions.CustomViewPager;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.crash.logging.CrashLogger;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.ImageLoader;
import com.garvonor.app.common.AsyncTaskExecutor;
import com.garvonor.app.common.SlidingUpPanelLayout;
import com.garvonor.data.ApiException;
import com.garvonor.data.DataSource;
import com.garvonor.data.model.Categories;
import com.garvonor.data.model.LeagueInformation;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.inter.R;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainFragment extends SlidingPanelFragment  implements ViewPager.OnPageChangeListener {
	
	/**
	 * Set on the first slide away from zero and cleared at zero, so each open runs the menu
	 * animation once.
	 */
	private boolean expanded = false;
	private PanelListener panelListener;		
	
	AppPreferences appStore;
	Gson gson;
	List<LeagueTeamItem> feedItems;
	Activity activity;

	private RelativeLayout strip;
	PagerSlidingTabStrip tabs;
	private PagerAdapter pagerAdapter;
	CustomViewPager pager;
	/**
	 * Previously selected page; onPageSelected reads it for time tracking and edge shadows before
	 * overwriting it.
	 */
	private int lastPage;
	/**
	 * When true, the next onPageSelected skips its time report; every page selection clears it.
	 */
	private boolean suppressTracking;
	private boolean stripHidden;
	private ImageView shadowLeft;
	private ImageView shadowRight;
	int pageOffset;
	
	/**
	 * Number of category pages at the front of the feed; the favorite team sits at this index and
	 * the favorite league one after it.
	 */
	int categoryCount;
	
	private long pageShownTime;

	private CategoriesLoadTask loadTask;
	/**
	 * Null when the cache read failed; rebuildFeed then starts a load instead of rebuilding.
	 */
	Categories categories;
	
	private List<String> categoryNames;
	private View handleView;
	ProgressBar progressBar;
	private Button menuButton;
	private ImageView shadowOverlay;

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		
		if (activity instanceof PanelListener) {
			panelListener = (PanelListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appStore = AppPreferences.get(activity);
		gson = new Gson();
		categoryNames = new ArrayList<String>();
		pagerAdapter = new FeedPagerAdapter(this, getHostActivity().getSupportFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 0.2 is the same peek fraction used by showPeek and showFirstRunPeek.
		inflatePanel(inflater, container, R.layout.fragment_main, "Main_Fragment", false, 0.2);
		progressBar = (ProgressBar) getPanelView().findViewById(R.id.progress_bar_main_fragment);
		menuButton = (Button) getPanelView().findViewById(R.id.open_menu_btn);
		shadowOverlay = (ImageView) getPanelView().findViewById(R.id.shadow_oerlay);
		handleView = getPanelView().findViewById(R.id.handle);
	
		pager = (CustomViewPager) getPanelView().findViewById(R.id.main_pager);
		tabs = (PagerSlidingTabStrip) getPanelView().findViewById(R.id.tabs);
		shadowLeft = (ImageView) getPanelView().findViewById(R.id.shadow_left);
		shadowRight = (ImageView) getPanelView().findViewById(R.id.shadow_right);
		strip = (RelativeLayout) getPanelView().findViewById(R.id.strip);
		try {
			// Cached categories appear at once while a fresh load still starts below. On a cache
			// error categories stays null, and rebuildFeed then starts a new load.
			categories = Application.getDataManager().getCategories(DataSource.FROM_CACHE);
			showCategories(categories);
		} catch (ApiException e) {
			categories = null;
		}

		// A fresh load starts on every view creation, even when cached categories were shown.
		loadTask = new CategoriesLoadTask(this);
		AsyncTaskExecutor.execute(loadTask);
		suppressTracking = true;
		
		menuButton.setOnClickListener(new MenuClickListener(this));
		shadowOverlay.setOnTouchListener(new ShadowTouchListener(this));
		showFirstRunPeek();		
		return getPanelView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarting the timer here keeps the time spent stopped out of the next report.
		pageShownTime = System.currentTimeMillis();
		// Only a cancelled task is replaced, which onStop does to a running one; a finished task
		// is not run again.
		if (loadTask.isCancelled()) {
			loadTask = new CategoriesLoadTask(this);
			AsyncTaskExecutor.execute(loadTask);
		}
	}

	@Override
	public void onPause() {
		animateStrip(false);
		super.onPause();
	}

	@Override
	public void onStop() {
		cancelLoadTask();
		trackPageTime(pager.getCurrentItem());
		super.onStop();
	}

	private void cancelLoadTask() {
		// Only a running task is cancelled; a pending or finished one is left as it is.
		if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(true);
	}
	

	/**
	 * buildFeed must run first, because it sets feedItems and categoryCount, which the pager's
	 * logos and the tabs' start page use. An IllegalStateException is logged with every feed
	 * item's name and then rethrown.
	 */
	private void showCategories(Categories categories) {
		try {
			buildFeed(categories);
			setupPager();
			setupTabs();		
			progressBar.setVisibility(View.GONE);
		} catch (IllegalStateException e) {
			CrashLogger.log("app crached in set pager Exception message was: " + e.getMessage() + "\nfeedlist was: ");
			for (LeagueTeamItem item : feedItems) {
				CrashLogger.log(item.getName());
			}
			CrashLogger.logException(new Throwable());		
			throw e;
		}

	}
	
	/**
	 * With three categories, positions 0 to 2 return that item's category, and position 3 onward
	 * returns the fixed label.
	 */
	String categoryNameAt(int position) {
		return position < categoryCount ?
				feedItems.get(position).getLeagueInformation().getCategory() : "Team Or League Feed";
	}

	/**
	 * Gives one drawable per feed item, in feed order. When the loader returns false, a blank
	 * placeholder stands in and a LogoLoadCallback is registered. A NullPointerException for an
	 * item is reported and also leaves a blank.
	 */
	final List<Drawable> loadLogoDrawables() {
		ImageLoader imageLoader = ImageLoader.getInstance(activity);
		List<Drawable> drawables = new ArrayList<Drawable>();
		for (int index = 0; index < feedItems.size(); index++) {
			ImageView imageView = new ImageView(getHostActivity());
			try
			{
				if (imageLoader.load(feedItems.get(index).getLogoUrl(), imageView, getHostActivity().getAssets())) {				
					drawables.add(imageView.getDrawable());
				}
				else {
					drawables.add(getResources().getDrawable(R.drawable.blank));					
					imageLoader.registerCallback(new LogoLoadCallback(this, imageLoader));
				}							
			}
			catch (NullPointerException exception) {
				DisplayUtils.reportMissingItem(index, feedItems);
				drawables.add(getResources().getDrawable(R.drawable.blank));
			}
		}
		return drawables;
	}


	private void setupPager() {		
		pager.setWithImage(true);
		pager.setIsImageAboveText(false);
		pager.setDrawableList(loadLogoDrawables());
	
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pagerAdapter);
	}
	private void setupTabs() {
		tabs.setTabWidthInPx(getAppSettings().getScreenWidth() / 2);
		tabs.setIndicatorColorResource(R.color.bg_left_menu);
		tabs.setTextColor(Color.WHITE);
		tabs.setTextSize(15);
		tabs.setShoudSmoothAnimteWhenTabPressed(true);	
		tabs.setIndicatorHeight(10);
		tabs.setViewPager(pager);		
		tabs.setOnPageChangeListener(this);

		// Opens on the favorite team page, the first page after the categories.
		pager.setCurrentItem(categoryCount);
	}

	/**
	 * Refills categoryNames in the same order as the items, so categoryNames.get(i) names page i
	 * for every category page. Each item has an empty id and the category text as both its name
	 * and subtitle.
	 */
	private List<LeagueTeamItem> toCategoryItems(Categories categories) {
		List<LeagueTeamItem> categoryItems = new ArrayList<LeagueTeamItem>();
		categoryNames.clear();
		for (Categories.Category category : categories.getCategories()) {
			categoryNames.add(category.getName());
			categoryItems.add(new LeagueTeamItem("", category.getText(), category.getText(), category.getImage(), null, category.getName()));
		}
		return categoryItems;
	}

	/**
	 * Lays out the feed in page order. With 3 categories, 2 followed leagues and 1 followed team,
	 * pages 0 to 2 are categories, 3 is the favorite team, 4 the favorite league, 5 and 6 the
	 * followed leagues, and 7 the team. The two extra capacity slots are for the favorites.
	 */
	private void buildFeed(Categories categories) {
		// Leagues are added first, which isFollowedPage relies on.
		final List<LeagueTeamItem> followedLeagues = appStore.getFollowedLeagues();
		final List<LeagueTeamItem> followedTeams = appStore.getFollowedTeams();
		final List<LeagueTeamItem> categoryItems = toCategoryItems(categories);
		int itemCount = followedLeagues.size() + followedTeams.size();
		this.categoryCount = categoryItems.size();
		itemCount += categoryCount;
		feedItems = new ArrayList<LeagueTeamItem>(itemCount + 2);
		LeagueTeamItem favoriteTeam = new LeagueTeamItem(Application.getDataManager().getFavoriteTeam());
		
		feedItems.addAll(categoryItems);
		feedItems.add(favoriteTeam);		

		// The favorite league is rebuilt with the league_overview string as its subtitle, the same
		// shape as the league overview row in the team selection list.
		LeagueInformation favoriteLeagueInformation = new LeagueTeamItem(Application.getDataManager().getFavoriteLeague()).getLeagueInformation();
		LeagueTeamItem favoriteLeague = new LeagueTeamItem(
					favoriteLeagueInformation.getId(),
					favoriteLeagueInformation.getName(),
					activity.getString(R.string.league_overview),
					favoriteLeagueInformation.getLogoUrl(),
					favoriteLeagueInformation.getSupportedLanguages());

		feedItems.add(favoriteLeague);
		if (followedLeagues != null) {
			feedItems.addAll(followedLeagues);
		}
		if (followedTeams != null) {
			feedItems.addAll(followedTeams);
		}

	}
	/**
	 * Reuses the held categories, so the feed picks up changed follows without a new load; with
	 * none held it starts a load.
	 */
	public void rebuildFeed() {
		if (categories == null) {
			loadTask = new CategoriesLoadTask(this);
			AsyncTaskExecutor.execute(loadTask);
		} else {
			showCategories(categories);
		}
	}
	
	/**
	 * setBackground exists only from Jelly Bean onward, so older versions take the deprecated
	 * setBackgroundDrawable.
	 */
	public void setMenuHighlighted(boolean highlighted) {
		if (highlighted) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_utilities_pressed));	
				}else{
					menuButton.setBackground(getResources().getDrawable(R.drawable.btn_utilities_pressed));
				}
		} else {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_selector));
				}else{
					menuButton.setBackground(getResources().getDrawable(R.drawable.menu_selector));				
				}
		}
	}
	
	@Override
	public void showPanel() {
		super.showPanel();		
	}
	
	public void showPeek() {
		super.resizePanel(0.2);
	}
	
	@Override
	public boolean isPanelExpanded() {
		return super.isPanelExpanded();
	}

	/**
	 * The peek shows once, because setPanelPeek clears and saves the first-run flag.
	 */
	private void showFirstRunPeek() {
		if (appStore.isFirstRun()) {
			setPanelPeek(0.2);
		}
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
			// A nonzero offset while not expanded opens and zero closes, while offsets in between
			// leave the flag alone, so each animation runs once per transition. The shadow follows
			// every offset.
			if ((slideOffset != 0) && (!getExpanded())) {
				  setExpanded(true);
				  animateMenuButton(true);
			}	
			else if (slideOffset == 0){
				setExpanded(false);
				animateMenuButton(false);
			}	
			setShadowAlpha(slideOffset);
	}
			
	@SuppressWarnings("deprecation")
	public void animateMenuButton(boolean expanded) {
		Button openTopMenu;
		int DURATION = 400;

		float start_a, end_a;
		//if expanded is true, meaning that the menu should appear
		if (expanded) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				handleView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_top_bar_pressed));
			}else{
				handleView.setBackground(getResources().getDrawable(R.drawable.bg_top_bar_pressed));
			}

			start_a = 0.0f;
			end_a = 1.0f;
			// show the open menu icon on the header
			openTopMenu = (Button) getView().findViewById(
					R.id.open_menu_btn_top);
			openTopMenu.setVisibility(View.VISIBLE);
			openTopMenu.setClickable(true);

			AlphaAnimation alphaAnim_top = new AlphaAnimation(start_a, end_a);
			AlphaAnimation alphaAnim_panel = new AlphaAnimation(1.0f - start_a,
					1.0f - end_a);

			alphaAnim_top.setDuration(DURATION);
			alphaAnim_panel.setDuration(DURATION);

			alphaAnim_top.setFillAfter(true);
			alphaAnim_panel.setFillAfter(true);
			openTopMenu.startAnimation(alphaAnim_top);
			menuButton.startAnimation(alphaAnim_panel);
		} else {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				handleView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.drawer_selector));
			}else{
				handleView.setBackground(getResources().getDrawable(R.drawable.drawer_selector));
			}

			start_a = 1.0f;
			end_a = 0.0f;
			// hide the open menu icon on the header and show the normal menu
			// icon
			openTopMenu = (Button) getView().findViewById(
					R.id.open_menu_btn_top);
			openTopMenu.setVisibility(View.VISIBLE);
			openTopMenu.setClickable(true);

			AlphaAnimation alphaAnim_top = new AlphaAnimation(start_a, end_a);
			AlphaAnimation alphaAnim_panel = new AlphaAnimation(1.0f - start_a,
					1.0f - end_a);

			alphaAnim_top.setDuration(DURATION);
			alphaAnim_panel.setDuration(DURATION);

			alphaAnim_top.setFillAfter(true);
			alphaAnim_panel.setFillAfter(true);

			menuButton.startAnimation(alphaAnim_panel);
			openTopMenu.startAnimation(alphaAnim_top);

			alphaAnim_top
					.setAnimationListener(new AnimationEndListener(this,
							openTopMenu));
		}
	}
	
	/**
	 * At zero the overlay is hidden and stops taking clicks, so touches reach the content below.
	 * Any other value shows it, with the slide offset as its alpha.
	 */
	public void setShadowAlpha(float value) {
		if (value == 0) {
			shadowOverlay.setVisibility(View.GONE);
			shadowOverlay.setClickable(false);
			shadowOverlay.setEnabled(false);
		} else {
			shadowOverlay.setVisibility(View.VISIBLE);
				shadowOverlay.setClickable(true);
			shadowOverlay.setEnabled(true);
		}		
		ViewHelper.setAlpha(shadowOverlay, value);
	}
	
	@Override
	public void onPanelExpanded(View panel) {
		// Expanding reports false to the host and collapsing reports true.
		panelListener.onSideMenuToggled(false);
		
		
	}
	
	@Override
	public void onPanelCollapsed(View panel) {
		panelListener.onSideMenuToggled(true);
	}
	

	public boolean getExpanded() {
		return expanded;
	}
	public void setExpanded(boolean expanded){
		this.expanded = expanded;
	}

	/**
	 * Shrinks the collapsed panel to 70% of the stored base height, so a base of 200 gives 140,
	 * then peeks after one second.
	 */
	private void setPanelPeek(double peek) {
		final SlidingUpPanelLayout panel = getSlidingLayout();
		panel.setPanelHeight((int) (appStore.getPanelHeightBase() * 0.7));
		// The peek runs after a one-second delay, but the first-run flag is cleared and saved right
		// away.
		panel.postDelayed(new PeekRunnable(this, panel, peek), 1000);
		appStore.setFirstRun(false);
		appStore.save();
	}

	// Followed leagues come right after the categories, the favorite team and the favorite league
	private boolean isFollowedPage(int position) {
		// With 3 categories and 2 followed leagues this is true only for positions 5 and 6, since
		// the position must exceed 4 and stay under 7.
		return appStore.getFollowedLeagues().size() + categoryCount + 2 > position && position > categoryCount + 1;
	}	
	
	/**
	 * Reports only views longer than three seconds. Pages below categoryCount use their category
	 * name, the next two are Fav Team and Fav League, and later pages are Followed League or
	 * Followed Team as isFollowedPage decides.
	 */
	private void trackPageTime(int position) {
		long pageTime = System.currentTimeMillis() - pageShownTime;
		if (pageTime > TimeUnit.SECONDS.toMillis(3)) {
			long timeInSeconds = DisplayUtils.toSeconds(pageTime);
			String contentName;
			if (position < categoryCount) {
				contentName = categoryNames.get(position);
				if (contentName.equals("world_news")) {
					contentName = "World News";
				}
			}	
			else if (position == categoryCount) contentName = "Fav Team";
			else if (position == categoryCount+1) contentName = "Fav League";
			else if (isFollowedPage(position)) contentName = "Followed League";
			else contentName = "Followed Team";
			String action = "Time on feed (" + contentName + ")";
                        // The time as converted by DisplayUtils.toSeconds is sent as the event
                        // value.
                        AnalyticsTracker.getInstance().sendEvent(activity, "Main Feed", action, String.valueOf(timeInSeconds));
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {

	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Any scroll movement brings a hidden strip back.
		if (stripHidden) animateStrip(false);
	}
	
	@Override
	public void onPageSelected(int position) {
		markLastElementReached(position);
		if (!suppressTracking) {
			trackPageTime(lastPage);
		}
		pageShownTime = System.currentTimeMillis();
		suppressTracking = false;
		ViewPropertyAnimator.animate(shadowLeft).setDuration(400L);
		ViewPropertyAnimator.animate(shadowRight).setDuration(400L);
		
		// Both shadows fade out on the first or last page and fade back in when leaving one; moves
		// between middle pages leave them as they are.
		if (position == 0 || position == feedItems.size() - 1) {
			ViewPropertyAnimator.animate(shadowLeft).alpha(0f);
			ViewPropertyAnimator.animate(shadowRight).alpha(0f);
		}
		else if (lastPage == 0 || lastPage == feedItems.size() - 1) {
			ViewPropertyAnimator.animate(shadowLeft).alpha(1f);
			ViewPropertyAnimator.animate(shadowRight).alpha(1f);
		}
		
		lastPage = position;
	}

	private void markLastElementReached(int position) {
		// The adapter's item for this position must be a FeedFragment or the cast throws.
		FeedFragment fragment = (FeedFragment)pagerAdapter.instantiateItem(pager, position);
		fragment.markLastElementReached();		
	}

	public void animateStrip(boolean hide) {
		ObjectAnimator animator = null;
		// stripHidden prevents repeat animations, so only real state changes animate. The strip
		// moves between 0 and minus the tab height.
		if (hide && !stripHidden) {
			stripHidden = true;
			animator = ObjectAnimator.ofFloat(strip, "translationY", 0, -tabs.getHeight());
		}
		else if (!hide && stripHidden) {
			stripHidden = false;
			animator = ObjectAnimator.ofFloat(strip, "translationY", -tabs.getHeight() , 0);
		}
		else return;
		// Runs for 300 ms with deceleration; the offset uses the tab strip's current height.
		animator.setDuration(300);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
	}

	public void goToFirstPage() {
		pager.setCurrentItem(0);	
	}

}
