/*
 * Forwards a "URI" extra to whatever app handles ACTION_VIEW for it, then closes itself. When the
 * extras bundle is missing or no app can open the URI, it shows a toast and starts
 * LoadDemoActivity instead.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

public class LaunchURIActivity extends Activity {
	private static final String LOGTAG = "LaunchURIActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		
		if (data == null) {
			Log.e(LOGTAG, "No extra data was supplied");
			Toast.makeText(this, "Error: No Data", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, LoadDemoActivity.class));
			finish();
		}
		else {
			String uriString = data.getString("URI");
			
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.NoAppForAction, Toast.LENGTH_SHORT).show();
				Log.w(LOGTAG, "Unhandled uri: " +uriString);
				startActivity(new Intent(this, LoadDemoActivity.class));
			} catch (Exception e){
				Log.e(LOGTAG, "Error starting activity", e);
				Toast.makeText(this, "Error displaying URL", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(this, LoadDemoActivity.class));
			}
			// finish runs after success and after each caught failure.
			finish();
		}
	}
}
