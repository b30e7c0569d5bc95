/*
 * Shows the leagues as tabs in a paging view so the user can pick a favorite team. onCreate reads
 * the from_settings extra, which decides whether the close button shows and what Back does. It
 * then fetches the leagues from the shared client, closing the screen if that fails, restores
 * saved tab positions from preferences JSON, and loads league logos as the pager's tab images.
 * onResume applies the session locale and stores the screen size, and the stored width sizes the
 * pager's page limit and the tab widths. onStop finishes the activity, so this screen is not kept
 * once it is hidden.
 */
package com.garvonor.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.CustomViewPager;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.ImageLoader;
import com.garvonor.data.ApiException;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.League;
import com.garvonor.inter.R;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseTeamActivity extends FragmentActivity {

	/**
	 * Static, so it is shared by all instances; each onCreate overwrites it with the JSON stored
	 * in preferences.
	 */
	private static int[] savedTabPositions;
	private CustomViewPager viewPager;
    private GarvonorClient dataManager;
	List<League> leagues;

	private PagerAdapter pagerAdapter;
	private RelativeLayout progressOverlay;
	
    /**
     * True when started with the from_settings extra; Back then returns to MainActivity instead of
     * using the exit confirmation.
     */
    private boolean fromSettings = false;

    /**
     * Set by the first Back press when not opened from settings; a second press while it is still
     * true lets the activity close normally.
     */
    boolean exitArmed = false;
    int leagueCount = 0;
    int leagueIndex = 0;
    
    private AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AppPreferences.getInstance(this);
        setContentView(R.layout.activity_choose_team);

	    AnalyticsTracker.init(this);

        Button closeButton = (Button) findViewById(R.id.close);

	    progressOverlay = (RelativeLayout) findViewById(R.id.choose_team_progress);

        // The close button shows only when opened from settings; a first-run user has no screen to
        // close back to.
        if (!getIntent().getBooleanExtra("from_settings", false)) {
            closeButton.setVisibility(View.GONE);
            fromSettings = false;
        } else
            fromSettings = true;

        closeButton.setOnClickListener(new ChooseTeamClickListener(this));

        dataManager = Application.getDataManager();

        try {
            leagues = dataManager.getLeagues();
        } catch (ApiException e) {
            e.printStackTrace();
            // Without leagues there is nothing to choose from: the error, and the screen closes.
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            finish();
            // Returning here stops the rest of onCreate from running with a null league list.
            return;
        }

	    leagueCount = leagues.size();
	    Gson gson = new Gson();
        String json = preferences.getSavedTabPositions();

        // The type token gives Gson the target type, which generics erase at runtime.
        Type tabPositionsType = new ChooseTeamTeamTypeToken( this ).getType();
        savedTabPositions = gson.fromJson(json, tabPositionsType);

	    List<Drawable> drawableList = new ArrayList<Drawable>();
	    // One ImageView is reused for every league, so each drawable is taken right after its load
	    // call, before the next league's load replaces it.
	    ImageView imageHolder = new ImageView(this);

	    for(int i=0; i<leagues.size(); i++){
            try{
                ImageLoader.getInstance( this ).loadImage( leagues.get( i ).getLeagueInformation().getLogoUrl(), imageHolder, getAssets() );
                drawableList.add(imageHolder.getDrawable());
            }catch (NullPointerException npe){
                DisplayUtils.logMissingImage( leagues.get( i ).getLeagueInformation().getName() );
            }
	    }

        setupViewPager(drawableList);

        TypefaceManager.getInstance(this).applyToActivity(this);
    }

	@Override
	protected void onResume() {
		// Runs on every resume, so a session language changed on another screen takes effect when
		// the user comes back.
		updateDisplayConfig();
		super.onResume();
	}

	@Override
	protected void onStart() {
		AnalyticsTracker.getInstance().trackScreen("Select Team");
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Finishing on stop removes this screen from the back stack whenever another activity
		// covers it.
		finish();
		super.onStop();
	}
	
	/**
	 * Forces app resources to the session language, e.g. session language "es" gives Spanish strings,
	 * and stores the current screen size in preferences.
	 */
	private void updateDisplayConfig() {
		Resources resources = getApplicationContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		android.content.res.Configuration configuration = resources.getConfiguration();
		configuration.locale = new Locale(Application.getDataManager().getSessionLanguage());
		resources.updateConfiguration(configuration, displayMetrics);

		// Display.getSize exists only from API 13 (HONEYCOMB_MR2), so older devices use the
		// deprecated getWidth and getHeight.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            preferences.setScreenWidth(display.getWidth());
	        preferences.setScreenHeight(display.getHeight());
        } else {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
	        preferences.setScreenWidth(size.x);
	        preferences.setScreenHeight(size.y);
        }
        // commit persists both screen values so later screens can read them from preferences.
        preferences.commit();
	}

	private void setupViewPager(List<Drawable> images) {
		ImageView imageShadowLeft = (ImageView) findViewById(R.id.shadow_left);
		ImageView imageShadowRight = (ImageView) findViewById(R.id.shadow_right);

		viewPager = (CustomViewPager) findViewById(R.id.pager);
		viewPager.setDrawableList(images);

        pagerAdapter = new ChooseTeamPagerAdapter(this, getSupportFragmentManager());

		viewPager.setAdapter(pagerAdapter);

		 // This runs from onCreate, before onResume stores the screen size, so the width read here
		 // is the one saved earlier. Example: 720 keeps 6 pages alive on each side of the current
		 // one, while 480 keeps 3.
		 if(AppPreferences.getInstance(this).getScreenWidth()>700)
            viewPager.setOffscreenPageLimit(6);
        else
            viewPager.setOffscreenPageLimit(3);

		int pageMargin = (int) getResources().getDimension(R.dimen.jazzy_pager_margin);
		viewPager.setPageMargin(pageMargin);

	    android.support.v4.view.ViewPager.OnPageChangeListener pageListener = new ChooseTeamPageChangeListener(this, imageShadowLeft, imageShadowRight);

		// Bind the tabs to the ViewPager
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setOnPageChangeListener(pageListener);

		// Reset shadow images for the first page
		pageListener.onPageSelected(0);
        // Each tab takes a third of the stored screen width, e.g. 1080 gives 360 px tabs.
        tabs.setTabWidthInPx(preferences.getScreenWidth()/3);


        // tell jazzy pager that we set image above text
		viewPager.setIsImageAboveText(true);
		viewPager.setWithImage(true);

        tabs.setTabPaddingLeftRight(DisplayUtils.dpToPx(this, 24));
        tabs.setDividerPadding(DisplayUtils.dpToPx(this, 12));
        tabs.setViewPager(viewPager);
        tabs.setIndicatorColorResource(R.color.bg_left_menu);
        tabs.setTextColor(Color.WHITE);
		tabs.setShoudSmoothAnimteWhenTabPressed(true);
		// Opens the pager on the tab chosen from the session language.
		viewPager.setCurrentItem(getInitialTabIndex());
	}

    /**
     * Starts the given screen and closes this one so it is not left underneath.
     */
    public void startActivityAndFinish(Intent intent) {
        startActivity(intent);
        finish();
    }

	
    @Override
    public void onBackPressed() {
        if (fromSettings) {
            returnToMain();
        } else if (exitArmed) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            exitArmed = true;
            // Shows the exit hint and posts ChooseTeamResetScrollRunnable to run after 3500 ms.
            new Handler().postDelayed( new ChooseTeamResetScrollRunnable(this), 3500 );
        }
    }
    
    public List<League> getLeagues() {
        return leagues;
    }
    
    
    /**
     * Maps the session language to a starting tab: "es" gives 2, "it" gives 3, "de" gives 4 and
     * any other language gives 0. "de" therefore needs the pager to have at least five tabs.
     */
    private int getInitialTabIndex() {
    	String sessionLanguage = dataManager.getSessionLanguage();
    	
    	if(sessionLanguage.equals("es")){
			return 2;
		}
    	else if(sessionLanguage.equals("it")){
    		return 3;
    	} 
    	else if(sessionLanguage.equals("de")){
    		return 4;
    	} 
    	else return 0;
    }

	/**
	 * REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one, and
	 * the extra tells it the favorite team changed.
	 */
	final void returnToMain() {
        Intent intent = new Intent(ChooseTeamActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("user_switched_fav_team", true);
        startActivity(intent);
        finish();
	}

	/**
	 * While shown, the overlay is clickable and enabled, so it takes touches instead of the views
	 * beneath. Each change of state uses a 300 ms fade.
	 */
	public void setProgressVisible( boolean visible ) {
		if(visible){
			progressOverlay.setVisibility( View.VISIBLE );
			progressOverlay.setClickable( true );
			progressOverlay.setEnabled( true );

			AlphaAnimation fadeIn = new AlphaAnimation( 0, 1 );
			fadeIn.setDuration( 300 );
			progressOverlay.startAnimation( fadeIn );
		}else{
			AlphaAnimation fadeOut = new AlphaAnimation( 1, 0 );
			fadeOut.setFillAfter( true );
			fadeOut.setDuration( 300 );
			progressOverlay.startAnimation( fadeOut );

			progressOverlay.setVisibility( View.GONE );
			progressOverlay.setClickable( false );
			progressOverlay.setEnabled( false );
		}
	}
}
