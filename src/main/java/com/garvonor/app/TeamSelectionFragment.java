/*
 * One page of the team-choice pager, showing a grid of one league's teams chosen by the position
 * in the fragment's arguments. Tapping a team checks language support; an unsupported team first
 * gets a yes/no alert whose yes leads to the same selectTeam path. selectTeam compares the team
 * with the current account's team. A different team needs confirmation through
 * SwitchTeamConfirmListener. The same team is saved and the main activity opened. Without an
 * account, the team is saved and ConnectActivity started.
 */
package com.garvonor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.League;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

import java.util.List;

public class TeamSelectionFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * This is set in onCreateView, so selectTeam and the dialog listeners that read it need the
	 * view to exist first.
	 */
	GarvonorClient accountManager;
	/**
	 * Index of this page's league within leagues.
	 */
	int position;
	List<Team> teams;
	List<League> leagues;

	private TeamGridAdapter teamsAdapter;
	private Account account;

	public TeamSelectionFragment() {
		leagues = null;
	}

	public static Fragment newInstance(final int position) {
		TeamSelectionFragment fragment = new TeamSelectionFragment();
		fragment.position = position;
		// Kept in the arguments too, so a fragment restored through the empty constructor keeps its
		// league page.
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.choose_team_fragment_for_view_pager, container, false);
		TypefaceManager.getInstance(getActivity()).applyTypeface(v);

		this.accountManager = Application.getDataManager();
		leagues = ((ChooseTeamActivity) getActivity()).getLeagues();
		// The position is read back from the arguments because a restored fragment skips
		// newInstance and would otherwise keep the default 0.
		position = getArguments().getInt("position");
		teams = leagues.get(position).getTeams();

		teamsAdapter = new TeamGridAdapter(this);
		GridView teamGrid = (GridView) v.findViewById(R.id.teams_grid);
		teamGrid.setAdapter(teamsAdapter);
		teamGrid.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		// this.position picks the league page, while the position parameter is the tapped cell in
		// that league's team list.
		Team team = leagues.get(this.position).getTeams().get(position);

		if (Application.isTeamSupportLang(team)) {

			AnalyticsTracker.getInstance().trackEvent(getActivity(), "Select Team",
					"user selected team", team.getName());

			com.crash.logging.CrashLogger.log("team.getSupportedLanguages(): "
					+ team.getSupportedLanguages().toString());
			selectTeam(team);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			String name = team.getName();
			String format = getActivity().getResources().getString(
					R.string.content_not_availabe);

			String msg = String.format(format, name);

			alert.setTitle(getString(R.string.alert));
			alert.setMessage(msg);
			alert.setPositiveButton(getActivity().getResources().getString(
					R.string.yes), new UnsupportedTeamConfirmListener(this,
					team));
			alert.setNegativeButton(getActivity().getResources().getString(
					R.string.no), new CancelClickListener(this));
			alert.show();
		}
	}

	void selectTeam(Team team) {

		if (accountManager.hasAccount()) {
			account = accountManager.getAccount();
			String lastTeamID = account.getTeam().getId();
			String lastTeamName = account.getTeam().getName();

			// Only a change of team asks for confirmation; OK runs TeamRegistrationTask and Cancel
			// does nothing.
			if (!lastTeamID.equals(team.getId())) {
				// show alert to confirm only if new team is different than
				// previous
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getActivity());
				alert.setMessage(getResources().getString(
						R.string.confirm_switch_teams, lastTeamName,
						team.getName()));
				alert.setCancelable(true);
				alert.setNegativeButton(android.R.string.cancel,
						new DismissClickListener(this));
				alert.setPositiveButton(android.R.string.ok,
						new SwitchTeamConfirmListener(this, team));
				alert.show();
			} else {
				// A failure to save is printed and ignored, and the main activity opens anyway.
				try {
					this.accountManager.setFavoriteTeam(team, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				openMainActivity();
			}

		} else {
			// If setFavoriteTeam throws, the trace is printed and no navigation happens, so the
			// user stays on this screen.
			try {
				this.accountManager.setFavoriteTeam(team, false);

				Intent intent = new Intent(getActivity(), ConnectActivity.class);
				((ChooseTeamActivity) getActivity())
						.startActivityAndFinish(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void openMainActivity() {
		Intent intent = new Intent(this.getActivity(), MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a new one.
		// The extra is set to true for MainActivity to read.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("user_switched_fav_team", true);

		((ChooseTeamActivity) getActivity()).startActivityAndFinish(intent);
	}
}
