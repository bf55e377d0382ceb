/*
 * Runs the base update in the background for WebShellActivity and shows progress on its download
 * bar. Afterwards it repoints the activity at the index page in the app cache and reloads. The
 * reload happens whether or not the update succeeded; failure only adds a toast.
 */
package com.priletro.zalmetra.app40_viewer;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

import java.io.File;

public class UpdateTask extends BaseUpdateTask {

	private static final String LOGTAG = "UpdateTask";
	private ProgressBar pbarDownload;
	
	
	public UpdateTask(WebShellActivity ctx, CacheHandler cache, boolean force) {
		super(ctx, cache, force);
		pbarDownload = (ProgressBar) ctx.findViewById(R.id.pbarDownload);
		pbarDownload.setVisibility(View.GONE);
	}

	@Override
	protected void onPreExecute() {
		TextView tv = (TextView) curActivity.findViewById(R.id.txtProgress);
    	tv.setText(R.string.updating);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		SharedPreferences data = Utils.getSettingsPrefs(curActivity);
		String start = data.getString("indexPage", curActivity.getString(R.string.appStartResource));
		File f = new File(Utils.getAppCache(curActivity), start);
		WebShellActivity activity = (WebShellActivity) curActivity;
		// A start URL that was the old home page is moved to the new index file; any other start
		// URL is reloaded as is, and then startUrl falls back to homeUrl for later loads.
		if (activity.startUrl.equalsIgnoreCase(activity.homeUrl))
			activity.startUrl = f.toURI().toString();
		activity.homeUrl = f.toURI().toString();
		activity.setupSplash();
		// History is cleared before loading, so Back cannot return to pages shown before the
		// update.
		activity.webview.clearHistory();
		activity.loadUrl(activity.startUrl);
		activity.startUrl = activity.homeUrl;

		if (!result)
			Toast.makeText(curActivity, R.string.errorUpdating, Toast.LENGTH_LONG).show();
		
		// Drops the progress bar reference once the UI work is done.
		cleanUp();
	}
	
	@Override
	protected void onNumFilesKnown(int nFiles) {
		if (pbarDownload != null) {
			pbarDownload.setProgress(0);
			pbarDownload.setMax(nFiles);
			pbarDownload.setVisibility(View.VISIBLE);
			
		}
	}

	@Override
	protected void onProgressUpdate(Integer... files) {
		if (pbarDownload != null)
			pbarDownload.setProgress(files[0]);
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}


	protected void cleanUp() {
		super.cleanUp();
		pbarDownload = null;
    }
	
	
	
}
