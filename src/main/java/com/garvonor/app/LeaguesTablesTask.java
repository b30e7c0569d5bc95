/*
 * Loads league tables into LeaguesTablesFragment.leaguesTables on a worker thread while the
 * loading view is shown. The network is tried first and the cache second. The Boolean result is
 * true only when the network call succeeded. loadedFromCache tells onPostExecute whether cached
 * tables exist to show.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garvonor.data.DataSource;
import com.garvonor.data.model.LeaguesTables;
import com.garvonor.inter.R;

class LeaguesTablesTask extends AsyncTask<Void, LeaguesTables, Boolean>{
	
	final LeaguesTablesFragment parent;
	
	LeaguesTablesTask(LeaguesTablesFragment parent) {
		this.parent = parent;
	}
	
	@Override
	protected void onPreExecute() {
		parent.loadingView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			parent.leaguesTables = parent.getDataManager().getLeagueTables(DataSource.FROM_NETWORK);
		} catch(Exception networkException) {
			// Fall back to the cached tables when the network request fails
			try {
				parent.leaguesTables = parent.getDataManager().getLeagueTables(DataSource.FROM_CACHE);
				parent.loadedFromCache = true;
			} catch (Exception cacheException) {
				cacheException.printStackTrace();
				parent.loadedFromCache = false;
			}
			// False is returned even after a cache hit, so the connection-error toast still
			// appears over the cached tables.
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	@Override
	protected void onProgressUpdate(LeaguesTables... result) {
		parent.leaguesTables = result[0];
		parent.showTables();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(!result){
			Toast.makeText(parent.getHostActivity(), parent.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			// With neither network nor cache data, the load error is shown instead of the tables.
			if(!parent.loadedFromCache)
				parent.showLoadError();
			else
				parent.showTables();
		}else{
			parent.showTables();
		}
		parent.loadingView.setVisibility(View.GONE);
	}
}
