package com.priletro.zalmetra.app40_viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

import java.io.File;
import java.util.Locale;

/**
 * Dev Activity
 *
 */
public class DevLoadActivity extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,TextView.OnEditorActionListener {
	private static final String LOGTAG = "DevLoad";
	/** Datafile used in {@link SharedPreferences} to store dev settings */
	public static final String DEV_SETTINGS_DATAFILE = "dev_settings";
	/** Key used to store last selected site */
	public static final String SETTING_LASTSITE = "lastSite";
	/** Keys used to store last AppCode loaded */
	public static final String SETTING_LASTAPPCODE = "lastAppCode";
	/** 
	 * Get setting key for storing WebService values (last few AppCodes)
	 * @param pos {@link Spinner} position selected
	 * @return String used as SharedPreference key (ex: WSVals1)
	 */
	public static String getWSValSettingKey(int pos) {
		// One key per spinner position, so each site keeps its own recent list; position 2 gives
		// "WSVals2".
		return "WSVals" + Integer.toString(pos);
	}
	
	/** Settings from DEV_SETTINGS_DATAFILE */
	protected SharedPreferences devSettings = null;
	/** Recent AppCodes, shown in the recent apps list, saved to devSettings for each site */
	protected ArrayAdapter<String> recentApps = null;
	/** UI Spinner for site selection */
	protected Spinner spnSite;
	protected GetAppInfo getInfoTask = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_load);
        // The logger is set up before anything else in this activity logs.
        File logFile = new File(getCacheDir(), "app_log.txt");
        Logger.init(logFile);
        devSettings = getSharedPreferences(DEV_SETTINGS_DATAFILE, Context.MODE_PRIVATE);
        recentApps = new ArrayAdapter<String>(this, R.layout.simple_textview);
        ListView lView = (ListView) findViewById(R.id.listRecentApps);
        lView.setAdapter(recentApps);
        lView.setOnItemClickListener(this);
        spnSite = (Spinner)findViewById(R.id.spnSite);
        spnSite.setOnItemSelectedListener(this);
        EditText ed = (EditText)findViewById(R.id.editDevAppCode);
        ed.setOnEditorActionListener(this);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Falls back to site 0 when nothing is saved. The selection is handled by onItemSelected,
		// which stores wsURL and reloads the recent list.
		int lastSite = devSettings.getInt(SETTING_LASTSITE, 0);
		spnSite.setSelection(lastSite);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// commit() writes synchronously, so the site is saved before the activity can be killed.
		devSettings.edit().putInt(SETTING_LASTSITE, spnSite.getSelectedItemPosition()).commit();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels an unfinished lookup when the activity leaves the screen. Dropping the reference
		// lets the next load start a new task.
		if(getInfoTask != null) {
			if(getInfoTask.getStatus() != GetAppInfo.Status.FINISHED) {
				Logger.v(LOGTAG, "onStop - Canceling getInfoTask");
				getInfoTask.cancel(true);
			}
			getInfoTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		devSettings = null;
		if(getInfoTask != null) {
			if(getInfoTask.getStatus() != GetAppInfo.Status.FINISHED) {
				Logger.v(LOGTAG, "onDestroy - Canceling getInfoTask");
				getInfoTask.cancel(true);
			}
			getInfoTask = null;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		SharedPreferences data = Utils.getSettingsPrefs(this);
		// The spinner position indexes WebServiceUrls, so the spinner entries must follow the same
		// order as that array.
		String wsUrl = getResources().getStringArray(R.array.WebServiceUrls)[pos];
		Logger.v(LOGTAG, "Setting Webservice url to: " + wsUrl);
		data.edit().putString("wsURL", wsUrl).commit();
		// With nothing stored, the split gives one empty entry, so the list shows a single blank
		// row.
		String appListString = devSettings.getString(getWSValSettingKey(pos), "");
		setRecentApps(appListString);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.w(LOGTAG, "OnNothingSelected called for spinner");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		String entry = ((String)parent.getItemAtPosition(pos));
		// Rows start with the 7-character AppCode; shorter rows, including the blank one, are
		// ignored.
		if((entry == null) || (entry.trim().length() < 7)) // Minimum 7 digit AppCode
			return;
		EditText ed = (EditText)findViewById(R.id.editDevAppCode);
		ed.setText(entry.substring(0, 7));
	}
	
	/**
	 * Assume {@link String} is a newline separated list of entries (AppCode (AppName))
	 * @param appListString
	 */
	protected void setRecentApps(String appListString) {
		String [] appList = appListString.split("(?m)\\n");
		recentApps.clear();
		for(String entry: appList) {
			recentApps.add(entry);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		switch (actionId) {
			case EditorInfo.IME_ACTION_GO:
				loadClicked(v);
				handled = true;
				break;

			default:
				break;
			}
		return handled;
	}
	
	/** Starts loading App info and disables UI from user actions
	 * @param v Button clicked
	 */
	public void loadClicked(View v) {
		EditText ed = (EditText)findViewById(R.id.editDevAppCode);
		// A lookup still running is cancelled so only one task can report back.
		if(getInfoTask != null)
			if(getInfoTask.getStatus() != GetAppInfo.Status.FINISHED)
				getInfoTask.cancel(true);
		getInfoTask = (GetAppInfo)(new GetAppInfo().execute(ed.getText().toString().trim()));
		// The UI stays disabled until onGetInfoResult or onCancelled enables it again.
		enableUI(false);
	}
	
	/**
	 * Enables UI based on parameter
	 * @param enable Enable Button for input
	 */
	protected void enableUI(boolean enable) {
		LinearLayout root = (LinearLayout)findViewById(R.id.linDevLoad);
		root.setEnabled(enable);
		spnSite.setEnabled(enable);
		EditText ed = (EditText)findViewById(R.id.editDevAppCode);
		ed.setEnabled(enable);
		Button btn = (Button)findViewById(R.id.btnDevLoad);
		btn.setEnabled(enable);
		ListView lView = (ListView) findViewById(R.id.listRecentApps);
		lView.setEnabled(enable);
	}
	
	/** Triggered from {@link GetAppInfo#onPostExecute(Boolean)} */
	protected void onGetInfoResult(boolean result) {
		enableUI(true);
		if(!result) {
			Toast.makeText(this, "Could not get App Info", Toast.LENGTH_SHORT).show();
		}
		else {
			SharedPreferences data = Utils.getSettingsPrefs(this);
			String appcode = data.getString("AppCode", "");
			// Add AppCode to front of list if not already there
			int count = recentApps.getCount();
			// New front entry, e.g. "1234567 (42) Name (mail)": code, application id, name, email.
			String list = String.format(Locale.US, "%s (%d) %s (%s)", appcode, 
					data.getInt("ApplicationId", -1), 
					data.getString("AppName", "NO NAME"),
					data.getString("email", "NO EMAIL"));
			for(int i = 0; i < count; i++) {
				String cur = recentApps.getItem(i);
				// Older rows for the same code are dropped so the code appears once, at the top.
				if(!cur.startsWith(appcode)) {
					list += "\n" + cur;
				}
			}
			setRecentApps(list);
			SharedPreferences.Editor dataEditor = data.edit();
			// Different AppCode, reset data
			Intent intent;
			// A different AppCode clears all settings except wsURL, the info just stored included.
			// lastUpdate and lastInfoUpdate -1 then make PrepareDemoActivity download the content
			// and the info again. The same code opens the viewer directly.
			if(!devSettings.getString(SETTING_LASTAPPCODE, "").equalsIgnoreCase(appcode)) {
				Logger.v(LOGTAG, "New AppCode selected, re-downloading");
				String wsUrl = data.getString("wsURL", getString(R.string.appCacheDataURL));
				// The clear is committed at once. The puts below stay on this editor and are saved
				// by the commit further down.
				dataEditor.clear().commit();
				dataEditor.putLong("lastUpdate", -1)
					.putLong("lastInfoUpdate", -1)
					.putString("wsURL", wsUrl); // SharePreferences clears wsURL also
				intent = new Intent(this, PrepareDemoActivity.class);
				intent.putExtra(PrepareDemoActivity.EXTRA_FORCE, false); // Don't force
				intent.putExtra(PrepareDemoActivity.EXTRA_INFOUPDATE, true); // the clear wiped the info stored above
			} else {
				intent = new Intent(this, WebShellActivity.class);
			}
			dataEditor.putString("aid", appcode)
				.putBoolean("updateStart", true)
				.putBoolean("copyFiles", false) // JIC
				.commit();
			String wsKey = getWSValSettingKey(spnSite.getSelectedItemPosition());
			// The reordered list is saved under the current site's key together with the last
			// AppCode.
			devSettings.edit().putString(wsKey, list).putString(SETTING_LASTAPPCODE, appcode).commit();
			startActivity(intent);
		}
	}
	
	/**
	 * Async task to get App info from web-service
	 */
	protected class GetAppInfo extends AsyncTask<String, Void, Boolean> {	
		
		@Override
		protected Boolean doInBackground(String... params) {
			SharedPreferences data = Utils.getSettingsPrefs(DevLoadActivity.this);
			// aid holds the typed code while updateInfo runs. onGetInfoResult later stores the
			// AppCode returned by the service.
			data.edit().putString("aid", params[0]).commit();
			Boolean result = WebService.updateInfo(DevLoadActivity.this);
			// A cancelled task reports failure even if the request succeeded.
			if(isCancelled())
				result = false;
			else if(result) {
				// Check if same as AppCode downloaded last time (for data persistence)
				String appcode = data.getString("AppCode", "");
				String lastAppCode = devSettings.getString(SETTING_LASTAPPCODE, "");
				// The cache is deleted here, on the background thread, before the settings for the
				// new code are reset.
				if(!lastAppCode.equalsIgnoreCase(appcode)) {
					Logger.d(LOGTAG, String.format(Locale.US, 
							"Last AppCode: '%s' differs from retrieved AppCode: '%s', clearing cache", lastAppCode, appcode));
					BaseUpdateTask.deleteDir(Utils.getAppCache(DevLoadActivity.this));
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			onGetInfoResult(result);
		}
		@Override
		protected void onCancelled(Boolean res) {
			enableUI(true);
		}
	}
}
