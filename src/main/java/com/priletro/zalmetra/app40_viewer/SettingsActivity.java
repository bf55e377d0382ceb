/*
 * Settings screen that edits two boolean preferences, shows the app version, and offers click
 * handlers that open web pages, sharing, feedback and a log email. onStart loads the toggles from
 * the settings preferences and sets a default result of RESULT_NONE; onPause writes the toggles
 * back, so changes are saved whenever the screen leaves the foreground. Handlers that need the
 * network check availability first and show a short toast instead when there is none.
 * forceUpdateClick is the only handler that changes the result, returning RESULT_FORCE_UPDATE to
 * the caller.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import zalmetra.sec.mta5405.R;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SettingsActivity extends Activity {

	/**
	 * No action requested.
	 */
	public static final int RESULT_NONE = 0;
	/**
	 * Specifies that the update was forced and we should check for a new version.
	 */
	public static final int RESULT_FORCE_UPDATE = 1;
	/**
	 * User option to view in online only
	 */
	public static final int RESULT_ONLINE = 3;
	
	private static final String LOGTAG = "Settings Activity";

	/**
	 * Assigned in onStart and read by onPause and the URL handlers, which therefore rely on
	 * onStart having run first.
	 */
	SharedPreferences data = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        // Non-demo builds hide the view-in-browser row and its separator.
        if (!getResources().getBoolean(R.bool.isDemoApp)) {
        	View v = findViewById(R.id.linViewInBrowser);
        	v.setVisibility(View.GONE);
        	v = findViewById(R.id.ViewInBrowserSeparator);
        	v.setVisibility(View.GONE);
        }
	}
	
	private boolean netAvailable() {
		return Utils.isNetworkAvailable(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		data = Utils.getSettingsPrefs(this);
		ToggleButton cb = (ToggleButton) findViewById(R.id.tglUpdateStart);
		// When nothing has been saved yet, updateStart defaults to off and allowZoom to on.
		cb.setChecked(data.getBoolean("updateStart", false));
		
		ToggleButton tb = (ToggleButton) findViewById(R.id.tglAllowZoom);
		tb.setChecked(data.getBoolean("allowZoom", true));
		
		TextView tv = (TextView) findViewById(R.id.txtVersionNumber);
		// Shown as-is if the package lookup throws.
		String version = "Error retrieving version number";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getApplication().getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			Logger.e(LOGTAG, "Error retrieving version number: " + e.getMessage());
		}
		tv.setText(version);
		
		tv = (TextView) findViewById(R.id.txtTitle);
		tv.setText(getString(R.string.app_name) + " " + getString(R.string.settings));
		
		// Reset on every start, so returning from this screen without forcing an update reports
		// RESULT_NONE.
		setResult(RESULT_NONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ToggleButton update = (ToggleButton) findViewById(R.id.tglUpdateStart);
		ToggleButton zoom = (ToggleButton) findViewById(R.id.tglAllowZoom);
		data.edit().putBoolean("updateStart", update.isChecked())
				   .putBoolean("allowZoom", zoom.isChecked())
		           .commit();
	}
	
	public void aboutUsClick(View v) {
		if (netAvailable()) {
			// Each URL comes from a saved preference when present, otherwise from the bundled
			// string resource.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("aboutUrl", getString(R.string.aboutUsUrl))));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	/**
	 * Forces an update when the button is clicked.
	 * Call's finish immediately
	 * @param v
	 */
	public void forceUpdateClick(View v) {
		if (this.netAvailable()) {
			setResult(RESULT_FORCE_UPDATE);
			finish();
		} else showNoNetwork();
	}

	
	public void sendCrashReport(View v) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.emailLogTo)});
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		
		// Flushed before getLogContents reads Logger's file, and the whole log text becomes the
		// email body.
		Logger.flush();

		i.putExtra(Intent.EXTRA_TEXT, getLogContents());
		i.setType("plain/text");
		this.startActivity(i);
	}

	public void shareClick(View v) {
		// Reads the preferences afresh into a local that shadows the field, so this handler does
		// not depend on onStart having run.
		SharedPreferences data = Utils.getSettingsPrefs(this);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, data.getString("shareSubject", this.getString(R.string.app_name)));
		intent.putExtra(Intent.EXTRA_TEXT, data.getString("shareContent", getString(R.string.shareContent)));
		startActivity(Intent.createChooser(intent, this.getString(R.string.share)));
	}
	
	public void feedbackClick(View v) {
		if (netAvailable()) {
			Intent i = new Intent(this, FeedbackActivity.class);
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	public void onlineClick(View v) {
		if (netAvailable()) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("hosturl", getString(R.string.appHost))));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	public void moreAppsClick(View v) {
		if (netAvailable()) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("moreAppsUrl", getString(R.string.moreAppsUrl))));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	public void logoClick(View v) {
		if (netAvailable()) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.logoClickURL)));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	private void showNoNetwork() {
		Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Reads the log file in 10240-character chunks and appends each to the result; read returns -1
	 * at end of file, which ends the loop. If reading fails, the text read so far is kept and an
	 * error line is appended, so the caller always gets a string. The reader is closed afterwards
	 * whether or not reading succeeded.
	 */
	private String getLogContents() {
		String res = "";
		File f = Logger.getFile();
		char[] buf = new char[1024 * 10];
		FileReader reader = null;
		try {
			reader = new FileReader(f);
			int n = reader.read(buf);
			while (n > 0) {
				res += String.valueOf(buf, 0, n);
				n = reader.read(buf);
			}
		} catch (Exception e) {
			res += "\nError getting log: " + e.getMessage() + "\n";
			Logger.e(LOGTAG, "Unexpected exception in getLogContents: " + e.getMessage(), e);
		}
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException ex) {
				Logger.e(LOGTAG, "Unexpected exception in closing file reader: " + ex.getMessage(), ex);
			}
		}
		return res;
	}
}
