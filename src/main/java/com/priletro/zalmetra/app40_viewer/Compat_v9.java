/*
 * Uses the sensor-driven orientation constants, so landscape and portrait can each flip 180
 * degrees, and makes web views always allow over-scrolling.
 */
package com.priletro.zalmetra.app40_viewer;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

@TargetApi(9)
public class Compat_v9 extends CompatBase {
	
	private static final String LOGTAG = "Compat v9";
	
	public Compat_v9() {
		this.ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		this.ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}
	
	@Override
	public void setUpWebview(WebView wv) {
		// The base setup runs first, and the over-scroll mode is applied on top of it.
		super.setUpWebview(wv);
		wv.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}
}
