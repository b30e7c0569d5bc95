/*
 * Login screen showing the favorite team's logo and name, with Facebook login (email permission)
 * or a guest option. The from_settings extra swaps the back button's background and changes where
 * Back leads. Facebook activity results go back to the active Session so the login started by
 * LoginButton can finish. handleLoginResult takes a logged-in account and either asks before
 * switching to the account's team or registers that team directly. resumed is true only between
 * onResume and onPause.
 */
package com.garvonor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.ImageLoader;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * TargetApi only silences lint; the version checks below still guard the calls that need newer
 * APIs at runtime.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConnectActivity extends Activity {

    private boolean fromSettings;

    AppPreferences preferences;

    /**
     * Set after refreshDisplayConfig in onResume and cleared in onPause.
     */
    boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_connect );

	    TypefaceManager.getInstance( this ).applyToActivity( this );
	    AnalyticsTracker.init(this);

	    preferences = AppPreferences.getInstance( this );

        final GarvonorClient dataManager = Application.getDataManager();

        ImageView teamImage = (ImageView) findViewById(R.id.image_team);
        // The favorite team must be set, since its name is read even when the logo load throws.
        Team team = dataManager.getFavoriteTeam();
        try {
            ImageLoader.getInstance( this ).loadImage( team.getLogoUrl(), teamImage, getAssets() );
        } catch ( NullPointerException npe ) {
	        DisplayUtils.logMissingImage( team.getName() );
        }

        TextView teamName = (TextView) findViewById(R.id.team_name);
        teamName.setText(team.getName());

        Button back = (Button) findViewById(R.id.back);
        fromSettings = getIntent().getBooleanExtra("from_settings", false);
        
        if (fromSettings) {
            // change background of back button
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // setBackground exists only from API 16 (JELLY_BEAN), so older devices take the
                // deprecated setBackgroundDrawable.
                back.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.close_selector));                
            } else {
                back.setBackground(this.getResources().getDrawable(R.drawable.close_selector));                
            }
        }
        back.setOnClickListener(new BackClickListener(this));

        TextView continueGuest = (TextView) findViewById(R.id.continue_us_guest);
        continueGuest.setOnClickListener(new ConnectGuestClickListener(this, dataManager));

        LoginButton connect = (LoginButton) findViewById(R.id.fb_button_connect);
        // Only the email read permission is requested at login.
        connect.setReadPermissions(Arrays.asList("email"));
        connect.setOnErrorListener(new FbErrorListener(this, connect));
        // The callback is given the current favorite team along with the button.
        connect.setUserInfoChangedCallback(new FacebookUserInfoCallback(this, connect, team));
    }

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen("Login");
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        refreshDisplayConfig();
	    resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void refreshDisplayConfig()
    {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        // Same as in ChooseTeamActivity: the locale comes from the session language, then the screen
        // size is saved to preferences.
        conf.locale = new Locale(Application.getDataManager().getSessionLanguage());
        res.updateConfiguration(conf, dm);

        AppPreferences pref = AppPreferences.getInstance(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            pref.setScreenWidth(display.getWidth());
            pref.setScreenHeight(display.getHeight());
        } else {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            pref.setScreenWidth(size.x);
            pref.setScreenHeight(size.y);
        }
        pref.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

	/**
	 * Reads the extra straight from the intent, with the same value as fromSettings. When not from
	 * settings, it opens the team chooser flagged as from settings, so that screen shows its close
	 * button and returns to MainActivity on Back. This screen finishes in both cases.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		if (!intent.getBooleanExtra( "from_settings", false )) {
			Intent i = new Intent(this, ChooseTeamActivity.class);
			i.putExtra("from_settings", true);
			startActivity(i);
		}
		finish();
	}

	/**
	 * Logs a login event with the account's team name, then compares team ids. Example: account
	 * team "5", favorite "9" shows a confirm dialog, where Cancel goes to
	 * ConnectAccountConfirmListener with the account and OK to ConnectTeamConfirmListener with the
	 * client. Equal ids run TeamRegistrationTask2 with the account's team straight away.
	 */
	void handleLoginResult(final Account account) {
        AnalyticsTracker.getInstance().trackEvent( this, "Login", "success by team", account.getTeam().getName() );
		String newTeamId = account.getTeam().getId();
        String newTeamName = account.getTeam().getName();
		GarvonorClient dataManager = Application.getDataManager();
		String currTeamId = dataManager.getFavoriteTeam().getId();
		if (!newTeamId.equals(currTeamId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The format arguments are the new team name first, then the current favorite's name.
            builder.setMessage(getResources().getString(R.string.confirm_switch_teams, newTeamName, dataManager.getFavoriteTeam().getName()));
            builder.setCancelable( true );
            builder.setNegativeButton(android.R.string.cancel, new ConnectAccountConfirmListener( this, account ) );
            builder.setPositiveButton(android.R.string.ok, new ConnectTeamConfirmListener( this, dataManager ) );
            builder.show();
		} else {
            new TeamRegistrationTask2(this).execute(account.getTeam());
		}
	}

	/**
	 * Brings an existing MainActivity to the front and flags that the favorite team changed before
	 * closing this screen.
	 */
	final void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("user_switched_fav_team", true);
        this.startActivity(intent);
        finish();
	}

    void showFacebookError(String details) {
        // The login attempt is over: the loader goes and the login button comes back.
        findViewById(R.id.loading_center).setVisibility(View.GONE);
        findViewById(R.id.fb_button_connect).setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.facebook_error_title );
	    // The message joins the localized error text, ": " and the details. The Close button has
	    // no listener, so it only dismisses the dialog.
	    builder.setMessage( getResources().getString( R.string.facebook_error_message ) + ": " + details );
        builder.setPositiveButton( "Close", null );
        builder.create().show();
    }
}
