/*
 * WebView that offers each touch to an optional handler before the default handling, and can load
 * a bundled script into the current page through jQuery.
 */
package com.priletro.zalmetra.app40_viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewShell extends WebView {

	private static final String LOGTAG = "WebViewShell";

	public WebViewShell(Context context) {
		super(context);
	}

	public WebViewShell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewShell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private WebViewTouchHandler touchHandler = null;

	/**
	 * A handler returning true consumes the event; with no handler or a false return, the WebView
	 * handles it normally.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean res = false;

		if (touchHandler != null) {
			res = touchHandler.onWebViewTouch(this, event);
		}

		if (!res)
			res = super.onTouchEvent(event);

		return res;
	}

	@Override
	public void destroy() {
		// Drops the handler before destroying, so the destroyed view no longer holds a reference
		// to it.
		touchHandler = null;
		super.destroy();
	}

	public void setTouchHandler(WebViewTouchHandler handler) {
		touchHandler = handler;
	}

	/**
	 * Runs in the current page and needs jQuery's $ and ZalmeTra.Android.fixPage to exist there. A
	 * failure is only logged to the JavaScript console.
	 */
	public void injectJQueryScript() {
		// Runs as a javascript: URL in the loaded page, and isLocal lets jQuery accept the file:
		// asset; fixPage is called only after the script has loaded.
		String script = "javascript:$.ajax({url:'file:///android_asset/androidJQuery.js', dataType:'script', isLocal:true})";
		script += ".done(function(data){ZalmeTra.Android.fixPage();})";
		script += ".fail(function(jqXHR, textStatus, errorThrown){console.error('injecting javascript failed. textStatus:\"' + textStatus + '\" errorThrown:' + errorThrown);})";

		this.loadUrl(script);
	}

	public interface WebViewTouchHandler {
		public boolean onWebViewTouch(WebViewShell v, MotionEvent event);
	}
}
