/*
 * Extends the inherited compatibility layer for API level 11 and up: it reports no hardware menu
 * key, hides the WebView's on-screen zoom buttons, and shows a menu resource as a PopupMenu
 * anchored to a view.
 */
package com.priletro.zalmetra.app40_viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupMenu;

/**
 * Class containing compatibility functions for API Level 11 +
 */
@TargetApi(11)
public class Compat_v11 extends Compat_v9{


    private static final String LOGTAG = "Compat v11";

    public boolean hasHardwareMenuKey(Context c){
        return false;
    }

    public void setUpWebview(WebView wv){
        // The inherited setup runs first, so hiding the zoom buttons applies after built-in zoom
        // is set from the allowZoom preference, which leaves pinch zoom working.
        super.setUpWebview(wv);
        WebSettings settings = wv.getSettings();
        settings.setDisplayZoomControls(false);
    }

    public Object showActivityMenuAsPopup(final Activity act, View v, int menuRes, Object handler){
        PopupMenu.OnMenuItemClickListener listener;
        // A null handler, or one that is not a PopupMenu listener, is replaced by a listener that
        // forwards clicks to the activity's onOptionsItemSelected. The listener in use is returned
        // so the caller can pass it back on later calls.
        if(handler == null || !(handler instanceof PopupMenu.OnMenuItemClickListener)){
            listener = new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return act.onOptionsItemSelected(item);
                }
            };
        } else {
           listener = (PopupMenu.OnMenuItemClickListener) handler;
        }

        PopupMenu popup = new PopupMenu(act, v);
        popup.setOnMenuItemClickListener(listener);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        popup.show();
        return listener;
    }
}
