/*
 * Shows a waiting screen while the app's data and info are updated in the background, then opens
 * WebShellActivity on success or shows an error toast, and closes itself either way. Each onStart
 * reads three boolean extras, all defaulting to true when absent, and launches a LoadDemoTask with
 * a CacheHandler over the app cache directory. onStop cancels a task that is still running,
 * removes the stored "aid" setting and finishes. LoadDemoTask drives the file-count progress bar
 * from the callbacks of its base update task.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

/**
 * Used to wait until the application has been updated.
 *
 */
public class PrepareDemoActivity extends Activity {


	/**
	 * Specified data that this should update.  True by default.
	 */
	public static final String EXTRA_DATAUPDATE = "com.priletro.zalmetra.DATAUPDATE";
	/**
	 * Specified info that this should update.  True by default.
	 */
	public static final String EXTRA_INFOUPDATE = "com.priletro.zalmetra.INFOUPDATE";
	
	/**
	 * Force the update even if it is not needed.
	 */
	public static final String EXTRA_FORCE = "com.priletro.zalmetra.FORCEUPDATE";
	private static final String LOGTAG = "PrepareDemo";

	LoadDemoTask loadTask = null;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.prepare_demo);
	       
	 }
	 @Override
	 protected void onStart() {
		 super.onStart();
		 // The same defaults apply whether the intent has no extras at all or just lacks a
		 // particular key.
		 boolean force = true;  // Default to true.
		 boolean dataUpdate = true;
		 boolean infoUpdate = true;
		 Bundle extras = this.getIntent().getExtras();
		 if (extras != null) {
			 force = extras.getBoolean(EXTRA_FORCE, true);
			 dataUpdate = extras.getBoolean(EXTRA_DATAUPDATE, true);
			 infoUpdate = extras.getBoolean(EXTRA_INFOUPDATE, true);
		 }
		 CacheHandler cache = new CacheHandler(Utils.getAppCache(this));
		 // Start the demo load
		 loadTask = new LoadDemoTask(cache, force);
		 // The two flags become the task's parameters, dataUpdate first and infoUpdate second; a
		 // new task starts on every onStart.
		 loadTask.execute(dataUpdate, infoUpdate);
	 }
	 
	 @Override
	 protected void onStop() {
		 super.onStop();
		 // Stop process if we are running.
		 if (loadTask != null) {
			 // Only an unfinished task is cancelled; a task that has already finished just loses
			 // its reference.
			 if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				 loadTask.cancel(true);
				 loadTask = null;
				 Utils.getSettingsPrefs(this).edit().remove("aid").commit();
				 finish();
			 } else loadTask = null;
		 }
	 }
	 
	 @Override
	public void onConfigurationChanged(Configuration config) {
		 super.onConfigurationChanged(config);
		 // Refresh layout
		 LinearLayout l =  (LinearLayout) findViewById(R.id.linMain);
		 l.requestLayout();
	}
	 
	 private class LoadDemoTask extends BaseUpdateTask {

		 private static final String LOGTAG = "LoadDemoTask";
		 private ProgressBar pbarFilesDownloaded;
		public LoadDemoTask(CacheHandler cache, boolean force) {
			super(PrepareDemoActivity.this, cache, force);
			// The bar stays hidden until onNumFilesKnown reports how many files will be fetched.
			pbarFilesDownloaded = (ProgressBar) findViewById(R.id.pbarFilesDownloaded);
			pbarFilesDownloaded.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Get the new last updated 
			WebService.getAppLastUpdate(PrepareDemoActivity.this);
			// The base update work runs only after getAppLastUpdate returns, and its result
			// decides success.
			return super.doInBackground(params);
		}
		
		@Override
		protected void onNumFilesKnown(int nFiles) {
			if (pbarFilesDownloaded != null) {
				pbarFilesDownloaded.setProgress(0);
				pbarFilesDownloaded.setMax(nFiles);
				pbarFilesDownloaded.setVisibility(View.VISIBLE);
				
			}
		}

		@Override
		protected void onProgressUpdate(Integer... files) {
			if (pbarFilesDownloaded != null)
				pbarFilesDownloaded.setProgress(files[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// cleanUp runs first, so the progress bar reference is dropped before the activity
			// finishes.
			cleanUp();
			if (result) {
				Intent i = new Intent(PrepareDemoActivity.this, WebShellActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(PrepareDemoActivity.this, R.string.errorUpdating, Toast.LENGTH_LONG).show();
			}
			PrepareDemoActivity.this.finish();
		}

		protected void cleanUp() {
			super.cleanUp();
			pbarFilesDownloaded = null;
		}
	 }
}
