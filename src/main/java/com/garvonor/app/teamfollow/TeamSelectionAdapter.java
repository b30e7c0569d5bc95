/*
 * Backs a list of teams and leagues the user can follow or unfollow. Two in-memory lists are
 * loaded from AppPreferences, changed by followTeam and removeTeam, and written back by
 * saveFollows: one for followed teams and one for followed leagues. An item counts as a league
 * when it has league information. getView binds each row from the teams list and hands taps to
 * TeamFollowClickListener. rebuildDisplayList derives a separate display list, which callers may
 * install as the shown items through setTeams.
 */
package com.garvonor.app.teamfollow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.AppPreferences;
import com.garvonor.app.Application;
import com.garvonor.app.FeedSelectionFragment;
import com.garvonor.app.TypefaceManager;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.ImageLoader;
import com.garvonor.app.common.TagableCheckBox;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.LeagueInformation;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

import java.util.ArrayList;
import java.util.List;

public class TeamSelectionAdapter extends BaseAdapter {

    /**
     * Set whenever a follow list gains or loses an entry. Callers read and clear it through
     * getChanged and setChanged.
     */
    private boolean    changed   = false;
    Activity   activity;
    private ImageLoader imageLoader;
    private GarvonorClient dataManager;
    /**
     * Package-visible so TeamFollowClickListener can check the 20-team cap before it opens its
     * dialog.
     */
    List<LeagueTeamItem> followedTeams;
    private List<LeagueTeamItem> followedLeagues;
    /**
     * Items the list view shows. This class assigns it only in setTeams, so setTeams must run
     * before the list first calls getCount.
     */
    List<LeagueTeamItem> teams;
    List<LeagueTeamItem> displayList;
    /**
     * Refreshed on every getView and by resetFollows. It is used for analytics labels and to hide
     * the favorite's checkbox.
     */
    Team        favoriteTeam;
    /**
     * When true, an unfollow in TeamFollowClickListener also swaps the shown items for the rebuilt
     * display list.
     */
    boolean compactMode;

    @Override
    public Object getItem(int position) {
        return getTeam(position);
    }

    /**
     * Loads both follow lists straight away, so followTeam, removeTeam and rebuildDisplayList work
     * as soon as the adapter exists.
     */
    public TeamSelectionAdapter(Activity activity, FeedSelectionFragment fragment, List<LeagueTeamItem> teams) {
        this.activity = activity;
        this.imageLoader = ImageLoader.getInstance(activity);
        dataManager = Application.getDataManager();

        loadFollowedTeams();
    }

    public void loadFollowedTeams(){
        this.followedTeams = AppPreferences.getInstance(activity).getFollowedTeams();
        this.followedLeagues = AppPreferences.getInstance(activity).getFollowedLeagues();
    }

    @Override
    public int getCount() {
        return this.teams.size();
    }

    public LeagueTeamItem getTeam(int position) {
        return this.teams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Fetched again on every bind, so the favorite team and league checks below use the data
        // manager's current values.
        dataManager = Application.getDataManager();
        favoriteTeam = dataManager.getFavoriteTeam();

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.top_menu_teams_row, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.top_menu_team_name);
            holder.logoView = (ImageView) convertView.findViewById(R.id.top_menu_team_logo);
            holder.checkBox = (TagableCheckBox) convertView.findViewById(R.id.top_menu_checkbox);

            int extraTouch = (int) activity.getResources().getDimension(R.dimen.extra_deligate_touch);

            // Posted so it runs after the row is laid out, since the checkbox's hit rectangle is
            // unknown before that.
            convertView.post(createTouchDelegate(convertView, holder.checkBox, extraTouch, extraTouch, extraTouch, extraTouch));
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Set on every bind, recycled rows included, so the listener carries this row's position
        // rather than the one the view showed last.
        holder.checkBox.setOnClickListener(new TeamFollowClickListener(this, holder, position));

        {
            LeagueTeamItem team = teams.get(position);
            holder.nameView.setText(team.getNick());
            try {
                imageLoader.load(team.getLogoUrl(), holder.logoView, activity.getAssets());
            }
            catch (NullPointerException ex){
                DisplayUtils.reportMissingLogo(position, teams);
            }

            if ( isFollowed( team ) ) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // The click listener reads the item back from this tag.
            holder.checkBox.setTagChecked(team);

            // The checkbox is hidden and the name drawn in the active color for the favorite team
            // and for a league item matching the favorite league, so neither can be unfollowed
            // here. A non-favorite item without league info gets a white name and a visible
            // checkbox.
            if (!team.getName().equals(favoriteTeam.getName()) &&
                    (team.getLeagueInformation() == null ||
                            !team.getLeagueInformation().getId().equals(dataManager.getFavoriteLeague().getId()))) {
                holder.checkBox.setVisibility(CheckBox.VISIBLE);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.white));
            } else {
                holder.checkBox.setVisibility(CheckBox.GONE);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.text_active));
            }
        }
        TypefaceManager.getInstance(activity).applyTypeface(convertView);
        return convertView;
    }

    /**
     * Removes the first entry with the same name, from the league list if the item has league
     * information and otherwise from the team list. If nothing matches, nothing changes and
     * changed keeps its value. Pass noRebuild true when the caller is itself rebuilding the
     * display list.
     */
    final void removeTeam(LeagueTeamItem team, boolean noRebuild) {
        List<LeagueTeamItem> list;
        if ( team.getLeagueInformation() != null ) {
            list = this.followedLeagues;
        } else {
            list = this.followedTeams;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(team.getName())) {
                list.remove(i);
                changed = true;
                break;
            }
        }
        if ( noRebuild == false ) {
            this.rebuildDisplayList();
        }
    }

    private boolean isFollowed(LeagueTeamItem team) {
        boolean result = false;
        List<LeagueTeamItem> list;
        if ( team.getLeagueInformation() != null ) {
            list = this.followedLeagues;
        } else {
            list = this.followedTeams;
        }
        String teamName = team.getName();
        for (int i = 0; i < list.size(); i++) {
            if ( list.get(i).getName().equals( teamName ) ) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static Runnable createTouchDelegate(final View parent, final View v, final int top, final int bottom, final int left, final int right)
    {
        return new TouchAreaExpander(v, top,bottom,left,right, parent);
    }


    /**
     * Does not notify the list, so callers follow this with notifyDataSetChanged.
     */
    public void setTeams(List<LeagueTeamItem> teams) {
        this.teams = teams;

    }

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }


    /**
     * Returns true only if one of the item's languages equals the session language. An empty language
     * list returns false.
     */
    public boolean supportsUserLanguage(LeagueTeamItem team) {
        boolean supported = false;
        for (int i = 0; i < team.getSupportedLanguages().size(); i++) {
            if (team.getSupportedLanguages().get(i).equals(dataManager.getSessionLanguage())) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    final boolean hasLeague(LeagueTeamItem team) {
        return team.getLeagueInformation() != null;
    }

    /**
     * An item with league info adds to the league list, with no cap. A team adds to the team list
     * while it holds fewer than 20 entries. At the cap the checkbox is unchecked again. There is no
     * duplicate check.
     */
    final void followTeam(LeagueTeamItem team, CheckBox checkBox, int position) {

        String addedStr = String.format(activity.getString(R.string.you_have_added),team.getName());

        if ( hasLeague( team ) ) {
            this.followedLeagues.add(team);
            changed = true;
            Toast.makeText(activity, addedStr, Toast.LENGTH_SHORT).show();
        } else {
            if (followedTeams.size() < 20) {
                followedTeams.add(team);
                changed = true;
                Toast.makeText(activity, addedStr, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.cant_follow_more_than_twenty_team,Toast.LENGTH_SHORT).show();
                AnalyticsTracker.getInstance().trackEvent(activity, "Feed Selection", "User tried to follow more than 4 teams", dataManager.getFavoriteLeague().getName());
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Builds a new list in this order: the favorite team, the league overview entry, the followed
     * leagues, then the followed teams. For example, 2 followed teams and one followed league
     * other than the overview give five entries.
     */
    public void rebuildDisplayList() {
        int count = 0;
        count += followedTeams.size();
        count += followedLeagues.size();

        this.displayList = new ArrayList<LeagueTeamItem>(count+1);

        LeagueTeamItem favTeamItem = new LeagueTeamItem(dataManager.getFavoriteTeam());
        this.displayList.add(favTeamItem);
        // The league overview entry always sits second and is dropped from the followed leagues
        LeagueInformation leagueInfo = new LeagueTeamItem(dataManager.getFavoriteLeague()).getLeagueInformation();
        LeagueTeamItem leagueOverviewItem = new LeagueTeamItem(leagueInfo.getId(), leagueInfo.getName(),
                activity.getString(R.string.league_overview), leagueInfo.getLogoUrl(),
                leagueInfo.getSupportedLanguages());
        // noRebuild must be true because this runs inside the rebuild itself, and false would
        // recurse without end.
        removeTeam(leagueOverviewItem, true);
        this.displayList.add(1, leagueOverviewItem);

        if ( followedLeagues != null ) {
            this.displayList.addAll(followedLeagues);
        }
        //Adding teams after leagues
        if (followedTeams != null)
            this.displayList.addAll(followedTeams);

    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    /**
     * Returns the list built by rebuildDisplayList.
     */
    public List<LeagueTeamItem> getDisplayList(){
        return this.displayList;
    }

    /**
     * The only method here that writes both follow lists back to preferences and saves them.
     */
    public void saveFollows() {
        AppPreferences.getInstance(activity).setFollowedLeagues(this.followedLeagues);
        AppPreferences.getInstance(activity).setFollowedTeams( this.followedTeams );
        AppPreferences.getInstance(activity).save();
    }

    /**
     * Removes the favorite team from the follow lists by name, installs the display list as the
     * shown items, then saves and refreshes. Passing false makes removeTeam rebuild the display
     * list before setTeams reads it.
     */
    public void resetFollows() {
        favoriteTeam = dataManager.getFavoriteTeam();
        LeagueTeamItem favTeamItem = new LeagueTeamItem(favoriteTeam);
        this.removeTeam(favTeamItem, false);
        this.setTeams(displayList);
        saveFollows();
        notifyDataSetChanged();
    }

}
