package com.priletro.zalmetra.app40_viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import zalmetra.sec.mta5405.R;

/**
 * This is used to provide compatibility on different API Levels
 */
public class CompatBase {


    private static final String LOGTAG = "CompatBase";

    /**
     * These are mutable instance fields, not constants.
     */
    public int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    public int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public int ORIENTATION_ANY = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * Example: app name "My App", version "1.2" and shell version "4" append " My_App/1.2/4".
     * Spaces become underscores so the name stays a single user agent token.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public void setUpWebview(WebView wv){
        Context ctx = wv.getContext();
        SharedPreferences data = Utils.getSettingsPrefs(ctx);
        WebSettings settings = wv.getSettings();
        String ua = settings.getUserAgentString();
        // append user agent string
        ua += " " + ctx.getString(R.string.app_name).replace(' ', '_') + "/" + Utils.appVersion(ctx) +
        	"/" + ctx.getString(R.string.WebShellVersion);
        settings.setUserAgentString(ua);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
	   // Both zoom settings follow the same allowZoom preference, which defaults to true.
	   settings.setSupportZoom(data.getBoolean("allowZoom", true));
	   settings.setBuiltInZoomControls(data.getBoolean("allowZoom", true));
	   // The web databases live in an app-private directory.
	   String dbPath = wv.getContext().getDir("webview_db", Context.MODE_PRIVATE).getAbsolutePath();
	   settings.setDatabasePath(dbPath);
	   settings.setDatabaseEnabled(true);
	   settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUseWideViewPort(true);
        wv.setFocusableInTouchMode(true);
        wv.requestFocus(View.FOCUS_DOWN);
       wv.setScrollbarFadingEnabled(true);
       wv.setVerticalScrollbarOverlay(true);
       wv.setHorizontalScrollbarOverlay(true);
    }

    /**
     * Tests to see if a hardware key for menu exists for API level above 11
     * @param c the context to check with
     * @return true if a hardware menu key is present
     */
    public boolean hasHardwareMenuKey(Context c){
        return true;
    }

    /**
     * Compatiblity function to show the activity's menu as a popup. Only present on Api level 11 and up
     * @param act the Activity to get the menu from.
     * @param v The View to attach the popup to.
     * @param menuRes The resource for the menu to show
     * @param handler Optional onMenuItemClickHander. Will be passed off to this and return this object if it is null one will be created.
     * @return event handler for popup menu if created.
     */
    public Object showActivityMenuAsPopup(final Activity act, View v, int menuRes, Object handler){
        Logger.e(LOGTAG, "showActivityMenuAsPopup was called on a low API level, this shouldn't happen");
        return null;
    }

}
