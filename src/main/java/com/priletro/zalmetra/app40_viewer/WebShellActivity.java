package com.priletro.zalmetra.app40_viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

import com.google.android.youtube.player.YouTubeIntents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

public class WebShellActivity extends FragmentActivity implements Handler.Callback, WebViewShell.WebViewTouchHandler
{
	public static final    String LOGTAG = "WebShell";

	private static final int DLG_UPDATE = 0;
	public static final    int TIMEOUT       = 20 * 1000;
	private static final   int ACT_SETTINGS  = 0;
	private static final   int MSG_TIMEOUT   = 0;

	// minimum amount of time before checking for update again
	public static long UPDATE_CHECK_LOCKOUT = 5 * 60 * 1000;

	// time that the last update check was run
	public long lastUpdateCheck;

	// name of current loaded resource
	String curPath = null;

	// used to cancel all running tasks when we exit
	ArrayList<AsyncTask<Void, Void, Void>> asyncTasks = new ArrayList<AsyncTask<Void,Void,Void>>();

	// if the application is in the middle of an update
	protected boolean updating;

	// reference to the current update task so it can be cancelled
	UpdateTask updateTask;

	// holds information about our cache manifest, for updating content
	CacheFetchTask cacheTask;

	// keeps info about all available files for unknown clicks
	protected FileExtensions fileExtensions;
	
	// shell views
	protected boolean showingSplash;
	public WebViewShell webview;
	private LinearLayout mainLayout;
	private LinearLayout splashLayout;
	private LinearLayout webLayout;
	
	// keep layout information on the webLayout
	private LinearLayout.LayoutParams webCusLayout;

	// used for HTML5 API extentions
	private ChromeClient chromeClient;

	// variables used for HTML5 API extentions
	private View webCustomView = null;
	private WebChromeClient.CustomViewCallback webCustomViewCallback = null;

	// display messages from other threads
	private Handler handler;

	// keep track of page load errors
	private WebHandler webHandler;

	// handle compatability issues across Android versions
	CompatBase compat = Utils.getCompat();

	// object to handle GCM, keep track of updates of GCM client ID
	private GCMHelper gcmHelper = null;

	// starting URL for application
	String startUrl;

	// home page resource, configurable using headers
	String homeUrl;

	// shared preferences application is using
	protected SharedPreferences settingsPrefs = null;

	// used to play audio files while still browsing HTML or viewing Native components
	private LocalAudioPlayer localAudio = null;

	// handles UI if the device does not support action bars or hardware menu buttons
	private Object popupMenuHandler = null;

	// handles XML information about our page - header, footers, etc
	private PageInfo pageInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the status bar visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		// initialize the logging system
		File l = new File(getCacheDir(), "app_log.txt");
		// The logger is set up before the first log line, with its file in the cache directory.
		Logger.init(l);
		settingsPrefs = Utils.getSettingsPrefs(this);
		try {
			// A stored "aid" overrides the built-in app ID.
			String aid = settingsPrefs.getString("aid", getString (R.string.appID));
			Logger.v(LOGTAG, String.format (Locale.US, "v%s - '%s' appID:%s WebShellVersion:%s (onCreate)",
					Utils.appVersion (this),
					getString(R.string.app_name),
					aid,
					getString (R.string.WebShellVersion)));
		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception making initial log line: " + e.getMessage(),e);
		}

		// register GCM, update client ID if available
		gcmHelper = new GCMHelper(this);
		gcmHelper.registerIfNeeded();

		// create the XML handlers; if the parser can't be set up, both stay null.
		// Made before the cache task starts, since that task hands fileext.xml to fileExtensions
		try {
			pageInfo = new PageInfo();
			fileExtensions = new FileExtensions();
		} catch (ParserConfigurationException e) {
			Logger.e(LOGTAG, "Exception in initializing XML parser");
			pageInfo = null;
			fileExtensions = null;
		}

		// kick off task to check any listed update mirrors for a manifest.txt (cache update file)
		cacheTask = new CacheFetchTask(this);
		// Started early so the fetch runs while the layout is built. initCache, onStart and
		// doUpdate all wait on it.
		cacheTask.execute();

		setContentView(R.layout.main);

		webview = (WebViewShell)findViewById(R.id.webview);
		mainLayout = (LinearLayout)findViewById(R.id.linMain);
		splashLayout = (LinearLayout)findViewById(R.id.splashLayout);

		webLayout = (LinearLayout)findViewById(R.id.linWebView);
		webCusLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		webCusLayout.gravity = Gravity.CENTER;


		compat.setUpWebview(webview);
		webview.setTouchHandler(this);
		webHandler = new WebHandler();
		chromeClient = new ChromeClient();
		webview.setWebViewClient(webHandler);
		webview.setWebChromeClient(chromeClient);

		handler = new Handler(this);

		File root = Utils.getAppCache(this);
		// indexPage is resolved relative to the app cache; homeUrl is its file URI.
		File start = new File(root, settingsPrefs.getString("indexPage", getString(R.string.appStartResource)));
		homeUrl = start.toURI().toString();
		startUrl = homeUrl;

		showMenuButton();
		showingSplash = true;

		// check to see if this was just resume or a new load
		if (savedInstanceState == null) {
			// first call to main activity
			setupSplash();

			// check for notification
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String showpage = extras.getString("showpage");
				if (showpage != null) {
					root = Utils.getAppCache(this);
					start = new File(root, showpage);
					// A notification can name a page to open. It is used only if it stays inside
					// the app cache; otherwise the start page stays homeUrl.
					if (isWithinFolder(root, start)) {
						startUrl = start.toURI().toString();
					} else {
						Logger.w(LOGTAG, "Ignoring showpage outside of app cache: " + showpage);
					}
				}
			}

			// Waits for the first cache fetch off the UI thread, then decides whether to update
			// before showing content. With "updateStart" set, the update runs before any page
			// loads. Otherwise the start page loads behind the update dialog.
			AsyncTask<Void,Void,Void> initCache = new AsyncTask<Void,Void,Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// get() blocks until the fetch finishes, which is why this runs in the
						// background.
						cacheTask.get();
					} catch (InterruptedException e) {
						Logger.e(LOGTAG, "Error in initial cache task", e);
					} catch (ExecutionException e) {
						Logger.e(LOGTAG, "Error in initial cache task", e);
					}
					return null;
				}

				/**
				 * Anything put into this callback will be run on the UI thread when
				 * execution has finished.
				 */
				@Override
				protected void onPostExecute(Void param) {
					SharedPreferences data = Utils.getSettingsPrefs(WebShellActivity.this);

					boolean netAvailable = Utils.isNetworkAvailable(WebShellActivity.this);
					if ((cacheTask.updateReady() || cacheTask.infoUpdateReady()) && netAvailable) {
						 if (data.getBoolean("updateStart", false)) {
							 Logger.v(LOGTAG, "updating on start");
							 doUpdate();
						 } else {
							 // The start page loads behind the dialog. The dialog's buttons decide
							 // whether an update replaces it.
							 showDialog(DLG_UPDATE);
							 loadUrl(startUrl);
						 }
					} else {
						loadUrl(startUrl);
						// After the first load startUrl falls back to homeUrl, so a notification
						// page is used only once. In the dialog path the dialog buttons do this
						// reset.
						startUrl = homeUrl;
					}

				}

			};
			asyncTasks.add(initCache.execute ());

		} else {
			showSplash(false);
		}
	}

	/**
	 * Note that onStart is always run after onCreate() as well
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// if we haven't checked for an update in a while, do so now
		if ((SystemClock.elapsedRealtime() - lastUpdateCheck) > UPDATE_CHECK_LOCKOUT) {
			if (Utils.isNetworkAvailable(this)) {
				if (cacheTask != null) {
					// A fetch still running is reused rather than doubled. checkUpdate then waits
					// on whichever task is current.
					if (cacheTask.getStatus() != AsyncTask.Status.RUNNING) {
						cacheTask = new CacheFetchTask(this);
						cacheTask.execute();
					}
				} else {
					cacheTask = new CacheFetchTask(this);
					cacheTask.execute();
				}

				AsyncTask<Void,Void,Void> checkUpdate = new  AsyncTask<Void,Void,Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							cacheTask.get();
						} catch (InterruptedException e) {
							Logger.e(LOGTAG, "Error checking for update", e);
						} catch (ExecutionException e) {
							Logger.e(LOGTAG, "Error checking for update", e);
						}
						return null;
					};

					protected void onPostExecute(Void params) {
						boolean netAvailable = Utils.isNetworkAvailable(WebShellActivity.this);
						// No dialog while an update is already in progress.
						if ((cacheTask.updateReady() || cacheTask.infoUpdateReady()) && netAvailable && !updating) {
							showDialog(DLG_UPDATE);
						}
					}
				};

				asyncTasks.add(checkUpdate.execute());
			}
		}
	}

	/**
	 * Should we show the application setting menus or not. This is based on if this is a demo
	 * application, or if whoever wrote the application building the WebShell decided to show
	 * them or not
	 */
	public boolean shouldShowSettingsMenu()
	{
		Resources r = getResources();
		// Demo builds always show settings. Otherwise the "nativeNav" preference decides,
		// defaulting to the resource value.
		return (r.getBoolean (R.bool.isDemoApp) ||
				settingsPrefs.getBoolean("nativeNav", r.getBoolean (R.bool.hasNativeNav)));
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// No options menu while the splash is showing.
		return (!showingSplash && shouldShowSettingsMenu());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// if we have any error logs to send, send them now
		if (localAudio != null) localAudio.pause();
		// Error logs are sent only when online and non-empty. recentErrors is cleared only after a
		// successful send.
		if (Utils.isNetworkAvailable (this) && Logger.recentErrors.length() > 0) {

			AsyncTask<Void,Void,Boolean> sendErrs = new AsyncTask<Void,Void,Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					Logger.v(LOGTAG, "Sending errors");
					return WebService.sendErrorLog(WebShellActivity.this, Logger.recentErrors, "");
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						Logger.v(LOGTAG, "Errors successfully sent");
						Logger.recentErrors = "";
					}
				};
			};
			sendErrs.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// if a custom view is up, remove it
		if (webCustomView != null) {
			// Tells the WebView its full-screen view is gone when the activity stops.
			if (webCustomViewCallback != null) webCustomViewCallback.onCustomViewHidden();
			mainLayout.removeView(webCustomView);
			webLayout.setVisibility(LinearLayout.VISIBLE);
			webCustomView = null;
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(MSG_TIMEOUT);
		if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
			updateTask.cancel(true);
		}
		updateTask = null;
		// Only tasks added to this list are cancelled. The error sender started in onPause is not
		// in it.
		for (AsyncTask<Void,Void,Void> task : asyncTasks) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
		asyncTasks = null;

		// destroy our GCM resources
		gcmHelper.destroy();
		gcmHelper = null;
		
		// drop references held by the activity
		popupMenuHandler = null;
		settingsPrefs = null;

		if (localAudio != null) {
			localAudio.destroy();
			localAudio = null;
		}
	}

	/**
	 * Handle configuration changes caused by the user either switching from portrait to
	 * landscape, or the other way around, by laying out the page again.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);

	    mainLayout.requestLayout();

	    if (pageInfo != null) {
	    	String url = webview.getUrl();
			if (url != null && url.startsWith ("file://")) {
				url = url.substring("file://".length ());
			}
			pageInfo.updateLayout(mainLayout, url);
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		webview.saveState(outState);
		Logger.v(LOGTAG, "Save Instance State called");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		webview.restoreState(savedInstanceState);
		Logger.v(LOGTAG,"Restore Instance State called");
	}


	public void loadUrl(String url) {

		// Clearing this flag lets onPageFinished hide the splash again after an update.
		updating = false;

		// check to see if the application is in an active period (i.e. not canceled or in a non-using period
		if (!settingsPrefs.getBoolean("active", true)) {
			webview.clearHistory();
			webview.loadUrl("file:///android_asset/errors/inactive.html");
		} else {

			showLoadingOverlay(true);
			webview.loadUrl(url);
			// Any pending timeout is removed first, so only the latest load's 20000 ms timer can
			// fire.
			handler.removeMessages(MSG_TIMEOUT);
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT), TIMEOUT);
		}
	}

	/**
	 * Resolves both paths canonically, so ".." steps and symlinks are settled before the prefix
	 * test. The separator is appended so a sibling such as "/x/app_cache2" does not pass as being
	 * inside "/x/app_cache". Any IOException counts as outside.
	 */
	private static boolean isWithinFolder(File base, File f)
	{
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.equals(b) || p.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void loadFileExtensions(File f)
	{
		if (fileExtensions != null) {
			fileExtensions.parseFileInfo(f);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog d = null;
	    switch (id) {
	    case DLG_UPDATE:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true)
					.setTitle (R.string.updateAvailable)
					.setMessage(R.string.updateQuestion)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							doUpdate();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						// Declining the update resets the start page to home.
						public void onClick(DialogInterface dialog, int id) {
							startUrl = homeUrl;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							startUrl = homeUrl;
						}
					});
			d = builder.create();
			break;
	    }
	    return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
		boolean handled = true;
	    switch (item.getItemId()) {

	    case R.id.menu_update:
	    	// run the check for any of our sites. if one of them has the update
	    	// pop the dialog

	    	if ((SystemClock.elapsedRealtime() - lastUpdateCheck) > UPDATE_CHECK_LOCKOUT) {
	        	cacheTask = new CacheFetchTask(this);
				cacheTask.execute();
				showSplash(true);
				// doUpdate waits on the new fetch, so it runs once the fetch is done and the UI
				// thread never waits. updating is set first, as doUpdate does.
				updating = true;
				asyncTasks.add(new AsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							cacheTask.get();
						} catch (InterruptedException e) {
							Logger.e(LOGTAG, "Error waiting for the update check", e);
						} catch (ExecutionException e) {
							Logger.e(LOGTAG, "Error waiting for the update check", e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void param) {
						doUpdate();
					}
				}.execute());
	    	} else {
	    		doUpdate();
	    	}
	        break;

	    case R.id.menu_settings:
			startActivityForResult(new Intent (this,SettingsActivity.class),ACT_SETTINGS);
	        break;

	    case R.id.menu_aboutUs:

	    	if (Utils.isNetworkAvailable(this)) {
				String url = settingsPrefs.getString("aboutUrl", getString(R.string.aboutUsUrl));
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
	    	} else {
				Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
	    	}
	        break;

	    default:
	    	handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int response, Intent data)
	{
		switch (requestCode) {
		case ACT_SETTINGS:
			// check to make sure we are still resizable or not based upon the settings
			webview.getSettings().setSupportZoom(settingsPrefs.getBoolean("allowZoom", true));
			webview.getSettings().setBuiltInZoomControls(settingsPrefs.getBoolean("allowZoom", true));

			switch (response) {
			case SettingsActivity.RESULT_NONE:
				// a back press, we don't need to do anything
				break;

			case SettingsActivity.RESULT_FORCE_UPDATE:
				// the settings screen asked for a forced update
				doForceUpdate();
				break;

			default:
				Logger.w(LOGTAG, "Unknown result received from settings activity: " + Integer.toString(response));
				break;
			}
			break;

		default:
			Logger.w(LOGTAG, "Unexpected activity result: " + Integer.toString(requestCode) + " with response:" + Integer.toString(response));
			break;
		}
	}

	protected void setupSplash()
	{
		File root = Utils.getAppCache(this);

		// handle the image
		String splashImgLoc = settingsPrefs.getString("splashImage", getString(R.string.splashLoc));
		Logger.v(LOGTAG,"splashImgLoc: " + splashImgLoc);
		File splashFile = null;
		// A null or empty splash location hides the splash image.
		if (splashImgLoc != null && splashImgLoc.length() != 0) {
			splashFile = new File(root, splashImgLoc);
		}

		// handle the background
		String bkg = settingsPrefs.getString("splashImageBkg", getString(R.string.splashBkg));
		File splashBkgFile = null;
		// A value starting with "#" is a colour for Color.parseColor. Anything else is a file
		// relative to the app cache.
		if (bkg.startsWith("#")) {
			splashLayout.setBackgroundColor (Color.parseColor(bkg));
		} else {
			splashBkgFile = new File(root, bkg);
		}

		Resources res = getResources();

		// handle images
		ImageView splash = (ImageView)findViewById(R.id.imgSplash);
		AssetManager am = this.getAssets();
		Drawable splashImg = null;
		ImageView imgSECLogo = (ImageView)findViewById(R.id.imgSplashPrileTro);

		if (res.getBoolean(R.bool.isDemoApp)) {
			imgSECLogo.setVisibility(ImageView.VISIBLE);
		} else {
			imgSECLogo.setVisibility(ImageView.GONE);
		}

		if (splashFile == null) {
			splash.setVisibility(ImageView.GONE);
		} else if (splashFile.exists()) {
			splashImg = new BitmapDrawable(res, splashFile.getAbsolutePath());
		} else {
			Logger.v(LOGTAG, "Splash file does not exist, loading from asset");
			try {
				// The asset fallback always uses the default splash resource, not the preference
				// value.
				InputStream in = am.open("res/" + getString(R.string.splashLoc));
				splashImg = Drawable.createFromResourceStream(res, null, in, "assetSplash");
				in.close();
			} catch (IOException e) {
				Logger.e(LOGTAG,"Error loading splash from assets file: " + e.getMessage());
				splashImg = null;
				splash.setVisibility(ImageView.GONE);
			}
		}

		if (splashImg != null) {
			splash.setImageDrawable(splashImg);
			splash.setVisibility(ImageView.VISIBLE);
		} else {
			splash.setImageDrawable(null);
			splash.setVisibility(ImageView.GONE);
		}

		if (splashBkgFile != null) {
			if (splashBkgFile.exists()) {
				splashLayout.setBackgroundDrawable(new BitmapDrawable(res, splashBkgFile.getAbsolutePath()));
			} else {
				try {
					// As with the image, the fallback uses the default background resource.
					InputStream in = am.open("res/" + getString(R.string.splashBkg));
					splashLayout.setBackgroundDrawable(Drawable.createFromStream(in, "assetSplashBkg"));
					in.close();
				} catch (IOException e) {
					Logger.e(LOGTAG, "Error loading background splash from assets: " + e.getMessage());
					splashLayout.setBackgroundDrawable (null);
				}
			}
		}

		// set the loading text
		TextView tv = (TextView)findViewById(R.id.txtProgress);
		String loading = settingsPrefs.getString("loadingText", getString(R.string.loadingPage));
		tv.setText(loading);

		splashLayout.requestLayout();
		splashLayout.invalidate();
	}

	protected void destroySplash()
	{
		ImageView splash = (ImageView)findViewById(R.id.imgSplash);
		splashLayout.setBackgroundDrawable(null);
		splash.setImageDrawable(null);
	}

	protected void showSplash(boolean show)
	{
		// A no-op when the splash is already in the requested state.
		if (show != showingSplash) {
			if (show) {
				setupSplash();
				findViewById(R.id.pbarDownload).setVisibility(View.GONE);
				splashLayout.setVisibility(LinearLayout.VISIBLE);
				webLayout.setVisibility(LinearLayout.GONE);
				// The splash is locked to portrait. Hiding it restores the user's orientation.
				setRequestedOrientation(compat.ORIENTATION_PORTRAIT);
				showingSplash = true;
			} else {
				Logger.v(LOGTAG, "Hiding splash screen");
				splashLayout.setVisibility(LinearLayout.GONE);
				webLayout.setVisibility(LinearLayout.VISIBLE);
				setUserOrientation();
				showingSplash = false;
				// Hiding the splash cancels any pending load timeout.
				handler.removeMessages(MSG_TIMEOUT);
				destroySplash();
				showMenuButton();
			}
		}
	}

	public void setUserOrientation() {
		// Any value other than landscape or portrait lets the device rotate.
		int orient = settingsPrefs.getInt("orientation", getResources().getInteger(R.integer.Orientation));
		switch (orient) {
		case WebService.ORIENTATION_SETTING_LANDSCAPE:
			// forced landscape
			setRequestedOrientation(compat.ORIENTATION_LANDSCAPE);
			break;
		case WebService.ORIENTATION_SETTING_PORTRAIT:
			// forced portrait
			setRequestedOrientation(compat.ORIENTATION_PORTRAIT);
			break;
		default:
			setRequestedOrientation(compat.ORIENTATION_ANY);
			break;
		}
	}

	protected void showLoadingOverlay(boolean show)
	{
		LinearLayout l = (LinearLayout)findViewById(R.id.linLoadWeb);

		if (show) {
			Logger.v(LOGTAG, "Showing Page Loading overlay");
			l.setVisibility(LinearLayout.VISIBLE);
		} else {
			Logger.v(LOGTAG,"Hiding Page Loading overlay");
			l.setVisibility(LinearLayout.GONE);
		}
	}

	public void doUpdate()
	{
		try {
	    	// Set before waiting on the fetch, so a page finishing meanwhile does not hide the
	    	// splash.
	    	updating = true;
			CacheHandler ch = cacheTask.get();

			// With nothing to update, the splash is hidden again, which also undoes the splash
			// shown from the update menu.
			if (!cacheTask.updateReady() && !cacheTask.infoUpdateReady()) {
				Toast.makeText(this, R.string.alreadyUpdated, Toast.LENGTH_SHORT).show();
				updating = false;
				showSplash(false);
			} else {
				Logger.d(LOGTAG, "doUpdate");
				webview.stopLoading();
				handler.removeMessages(MSG_TIMEOUT);
		    	showSplash(true);
				// Only one UpdateTask runs at a time; a running one is cancelled before the new
				// one starts.
				if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
					updateTask.cancel(true);
				}
				updateTask = new UpdateTask(this, ch, false);
		    	// Passes which parts are ready: content first, then info.
		    	updateTask.execute(cacheTask.updateReady(), cacheTask.infoUpdateReady());
			}

		} catch (InterruptedException e) {
			Logger.e(LOGTAG,"Cache task was interrupted");
		} catch (ExecutionException e) {
			Logger.e(LOGTAG,"Exception in cache fetch task: " + e.getMessage());
		}
	}

	public void doForceUpdate()
	{
		try {
			Logger.d(LOGTAG, "doForceUpdate");
			updating = true;
			CacheHandler ch = cacheTask.get();
	    	webview.stopLoading();
	    	handler.removeMessages(MSG_TIMEOUT);
	    	
	    	showSplash(true);
			if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
				updateTask.cancel(true);
			}
			// Same as doUpdate, but it runs even when no update is flagged, with the force flag
			// true.
			updateTask = new UpdateTask(this, ch, true);
	    	updateTask.execute(cacheTask.updateReady(), cacheTask.infoUpdateReady());
		} catch (InterruptedException ex) {
			Logger.e(LOGTAG,"Cache task was interrupted");
		} catch (ExecutionException ex) {
			Logger.e(LOGTAG,"Exception in cache task: " + ex.getMessage(),ex);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean handled = true;
	    // Only the first press of back is handled here; key repeats go to the default handling.
	    // The order is: hide the keyboard, then close a custom view, then go back in history, else
	    // the default (which leaves the activity).
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    	
	    	// Short-circuit: when no field accepts text, hiding is not tried. A press that does
	    	// hide the keyboard is consumed.
	    	if (!imm.isAcceptingText() || !imm.hideSoftInputFromWindow(webview.getWindowToken(), 0)) {
	    				
		    	if (webCustomView != null) {
		    		chromeClient.onHideCustomView();
		    	} else {
			    	if (!webview.canGoBack()) {
			    		handled = super.onKeyDown(keyCode, event);
			    	} else {
			    		backPress(null);
			    	}
		    	}
	    	}

	    } else {
	    	handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what) {
		case MSG_TIMEOUT:
			// The timeout only acts while the splash is up. It then reveals whatever has loaded so
			// far.
			if (showingSplash) {
				Logger.i(LOGTAG, "Loading of: " + curPath + " took too long");
				showSplash(false);
				Toast.makeText(this, R.string.urlTimedOut, Toast.LENGTH_SHORT).show();
			}
			break;
		}

		return false;
	}

	/**
	 * This handles any changes to the UI based upon information in the PageInfo XML, if
	 * such an XML file exists for the requested URL
	 * @param url
	 */
	protected void doPageInfo(String url)
	{
		LinearLayout linHeader = (LinearLayout)findViewById(R.id.linHeader);
		LinearLayout linFooter = (LinearLayout)findViewById(R.id.linFooter);

		linHeader.setVisibility(LinearLayout.GONE);
		linFooter.setVisibility(LinearLayout.GONE);

		pageInfo.release();

		if (url.startsWith("file://")) {
			String s = url.substring("file://".length());

			// strip off the fragment, if there is one
			int pos = s.lastIndexOf("#");
			if (pos > -1) {
				s = s.substring(pos+1);
			}

			if (s.endsWith("html")) {
				String origUrl = s;
				// Swaps the trailing "html" for "xml" to find the page's layout file, e.g.
				// "/c/about.html" becomes "/c/about.xml". The match is on "html", not ".html", so
				// "a.xhtml" becomes "a.xxml".
				s = s.substring(0, s.length() - "html".length()) + "xml";
				webview.injectJQueryScript();

				if (settingsPrefs.getBoolean("nativeNav", getResources().getBoolean (R.bool.hasNativeNav))) {
					File f = new File(s);
					if (f.exists() && pageInfo != null) {
						pageInfo.parseFile(this,f);
						pageInfo.updateLayout(webLayout, origUrl);

						Uri cur = Uri.parse(curPath);
						Uri home = Uri.parse(homeUrl);

						// figure out if the current URL we are showing is the first page
						// of the application or not. If so, don't show any back/home button

						boolean isHomePage = (cur.getPath().equals(home.getPath()) && cur.getFragment() == null);
						if (cur.getFragment() != null) isHomePage = (isHomePage || cur.getFragment().equals (home.getPath()));

						// hide/show back button image/icon
						ImageView iv = (ImageView) findViewById(R.id.imgHdrBack);
						ImageView btn = (ImageView)findViewById(R.id.imgHdrBackIcon);

						// The back control appears only when there is history, a header, and this
						// is not the home page. It uses the header's image if one is set, else the
						// default icon.
						if (webview.canGoBack() && pageInfo.getHeader() != null && !isHomePage) {
							if (pageInfo.getHeader().getBackIcon() != null) {
								iv.setVisibility(ImageView.VISIBLE);
								btn.setVisibility(ImageView.GONE);
							} else {
								iv.setVisibility(ImageView.GONE);
								btn.setVisibility(ImageView.VISIBLE);
							}
						} else {
							iv.setVisibility(ImageView.GONE);
							btn.setVisibility(ImageView.GONE);
						}

						// hide/show home button image/icon
						iv = (ImageView) findViewById(R.id.imgHdrHome);
						btn = (ImageView)findViewById(R.id.imgHdrHomeIcon);
						if (isHomePage) {
							iv.setVisibility(ImageView.GONE);
							btn.setVisibility(ImageView.GONE);
						} else if (pageInfo.getHeader() != null) {
							if (pageInfo.getHeader().getHomeIcon() != null) {
								iv.setVisibility(ImageView.VISIBLE);
								btn.setVisibility(ImageView.GONE);
							} else {
								iv.setVisibility(ImageView.GONE);
								btn.setVisibility(ImageView.VISIBLE);
							}
						} 


					} else  {
						Logger.i(LOGTAG, "Page XML does not exist: " + s);
						linHeader.setVisibility(LinearLayout.GONE);
						linFooter.setVisibility(LinearLayout.GONE);
					}
					webLayout.invalidate();
				}
			}
		}
	}

	// header / footer button handlers
	public void backPress(View v) {
		if (webview.canGoBack()) webview.goBack();
	}

	public void homePress(View v) {
		File root = Utils.getAppCache(this);
		File start = new File(root, settingsPrefs.getString("indexPage", getString(R.string.appStartResource)));
		loadUrl(start.toURI().toString());
	}

	public void sliderPress(View v) {
		if (pageInfo != null && pageInfo.getHeader() != null) {
			String sliderId = pageInfo.getHeader().sliderId;
			if (sliderId != null) {
				// sliderId goes between single quotes in a javascript: URL.
				webview.loadUrl(String.format("javascript:TogglePanel('%s')", sliderId));
			}
		}
	}

	/**
	 * convert a link from a file to a full website link
	 */
	public String urlForFile(String toUrl)
	{
		if (toUrl.startsWith("file://")) {
			int loc = toUrl.indexOf("/app_cache/");
			if (loc == -1) {
				Logger.w(LOGTAG, "Could not find app_cache folder in file url: " + toUrl);
				Toast.makeText(WebShellActivity.this, "Invalid link specified", Toast.LENGTH_SHORT).show();
				toUrl = null;

			} else {
				// The xml-to-html folder swap is applied to the whole URL before the prefix is cut
				// off.
				toUrl = toUrl.replace("/content/xml/", "/content/html/");
				toUrl = settingsPrefs.getString("hosturl", getString (R.string.appHost)) + "/" +
							toUrl.substring(("/app_cache/").length() + loc);
			}
		}
		return toUrl;
	}

	public void footerButtonPressed(View v) {

		FooterButton btn = (FooterButton)v;
		String url = btn.getUrlPath();

		if (url == null) {
			Logger.w(LOGTAG, "Footer button: " + btn.getText() + " has no URL set");
		} else {
			Logger.v (LOGTAG, "Footer pressed: " + btn.getText() + " URL:" + url);

			// Checks run in this order: a new window goes external through urlForFile, http(s)
			// loads in the WebView, any other scheme goes to the system, and anything else is a
			// path under the app cache.
			if (btn.isNewWindow()) {
				url = urlForFile(url);
				if (url == null) {
					Logger.w(LOGTAG, "Footer Button specified invalid resource for external window: " + btn.getUrlPath());
				} else {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(WebShellActivity.this, R.string.NoAppForAction, Toast.LENGTH_SHORT).show();
					}
				}

			} else if (url.startsWith("http://") || url.startsWith ("https://")) {

				this.loadUrl (url);

			} else if (url.contains(":")) {
				// this */should*/ be handled by some other
				// thing on the system (like a YouTube application)
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(WebShellActivity.this, R.string.NoAppForAction, Toast.LENGTH_SHORT).show();
					Logger.w(LOGTAG, "Unhandled footer button url: " + url);
				}

			} else {
				// no host? assume it's a local file
				File path = new File(Utils.getAppCache(WebShellActivity.this), url);
				loadUrl(path.toURI().toString());
			}
		}
	}

	/**
	 * For phones that do not have a hardware menu button, this handles when the user
	 * clicks our "Menu" button we draw on each page
	 */
	public void menuBtnClicked(View v)
	{
		// The returned handler is kept and passed back on the next click.
		popupMenuHandler = compat.showActivityMenuAsPopup(this, v, R.menu.menu, popupMenuHandler);
	}

	/**
	 * If there is no hardware menu key on the device (via compat things) and if we are going to
	 * show settings when the user presses the menu key, show the menu button
	 */
	protected void showMenuButton ()
	{
		Button btn = (Button) findViewById(R.id.btnMenu);
		// The on-screen menu button appears only on devices without a hardware menu key, and only
		// when settings are allowed.
		if (!compat.hasHardwareMenuKey(this) && shouldShowSettingsMenu()) {
			btn.setVisibility(Button.VISIBLE);
		} else {
			btn.setVisibility(Button.GONE);
		}
	}

	@Override
	public boolean onWebViewTouch (WebViewShell wv, MotionEvent ev)
	{
		// if audio is playing and its controls are hidden, show them again on any touch

		if (localAudio != null && !localAudio.isShowing()) {
			localAudio.show ();
		}
		return false;
	}

	/**
	 * Sends JavaScript console output to the Logger and manages HTML5 full-screen custom views.
	 */
	private class ChromeClient extends WebChromeClient {

		public static final String JS_LOGTAG = "JS Console";
		@Override
		public boolean onConsoleMessage (ConsoleMessage msg)
		{
			String message = msg.message() + " (";

			String source = msg.sourceId();
			if (source != null) {
				message += source.trim ();
			}
			message += ":" + Integer.toString(msg.lineNumber()) + ")";

			switch (msg.messageLevel ()) {
			case DEBUG:
				Logger.d (JS_LOGTAG, message);
				break;

			case ERROR:
				// Errors with a real source are logged as warnings. Errors whose source is the
				// text "null" or blank are dropped. Errors with no source at all are logged as
				// errors.
				if (source != null) {
					// JS Errors should have a source, any that do not are handled
					// in the error handler

					if (!source.equalsIgnoreCase("null") && source.trim().length() != 0) {
						Logger.w(JS_LOGTAG, "<Err> " + message);
					}
				} else {
					Logger.e(JS_LOGTAG, message);
				}
				break;

			case LOG:
				Logger.v (JS_LOGTAG, message);
				break;

			case TIP:
				Logger.i(JS_LOGTAG, message);
				break;

			case WARNING:
				Logger.w(JS_LOGTAG, message);
				break;

			default:
				// Unknown levels return false so the default console handling applies.
				return false;
			}

			return true;
		}

		@Override
		public void onShowCustomView(View v, WebChromeClient.CustomViewCallback callback)
		{
			Logger.i(LOGTAG, "onShowCustomView called");
			// Only one custom view at a time. A second request is refused at once through its own
			// callback.
			if (webCustomView != null) {
				Logger.v(LOGTAG, "a custom view is already being show, canceling request");
				callback.onCustomViewHidden();
				
			} else {
				// The custom view fills mainLayout centered, and the web layout is hidden while it
				// shows.
				mainLayout.addView(v, webCusLayout);
				webCustomView = v;
				webCustomViewCallback = callback;

				// now hide the web view
				webLayout.setVisibility(LinearLayout.GONE);
				mainLayout.invalidate();
			}
		}

		@Override
		public void onHideCustomView()
		{
			Logger.i(LOGTAG, "onHideCustomView called");
			if (webCustomView == null) {
				Logger.v(LOGTAG, "no custom view being shown");

			} else {
				webCustomView.setVisibility(View.GONE);
				mainLayout.removeView(webCustomView);
				webCustomView = null;
				// The callback is told only after the view is detached from the layout.
				webCustomViewCallback.onCustomViewHidden();

				// show the actual main layout again
				webLayout.setVisibility(LinearLayout.VISIBLE);
				mainLayout.invalidate();			}
		}
	}

	/**
	 * Tracks page loads for the splash, overlay and header, and routes URLs by scheme.
	 */
	private class WebHandler extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.v (LOGTAG,"Loaded: " + url);
			curPath = url;

			// kill any audio that was previously created
			if (localAudio != null) {
				localAudio.destroy();
				localAudio = null;
			}

			// During an update, finished pages must not hide the splash or touch the header and
			// footer.
			if (!updating) {
				showSplash(false);
				showLoadingOverlay(false);
				doPageInfo(url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// check for our native URLs, for accessing configurable native UI elements
			Uri u = Uri.parse(url);
			boolean handled = false;

			if (url.startsWith ("native://")) {
				if (u.getAuthority().toLowerCase(Locale.US).equals("priletro.com")) {
					List<String> paths = u.getPathSegments ();
					String action = paths.get(0);

					if (action.equalsIgnoreCase("datepicker")) {
						Logger.v(LOGTAG, "Showing datepicker fragment");
						DialogFragment frag = new DatePickerFragment();
						frag.show(getSupportFragmentManager(), "datePicker");
						handled = true;

					} else if (action.equalsIgnoreCase("timepicker")) {
						Logger.v(LOGTAG, "Showing timepicker fragment");
						DialogFragment frag = new TimePickerFragment();
						frag.show(getSupportFragmentManager(), "timePicker");
						handled = true;

					} else if (action.equalsIgnoreCase("playaudio")) {
						Logger.d (LOGTAG, "Playing audio file");
						if (localAudio != null) {
							localAudio.destroy();
							localAudio = null;
						}
						// The path segments after the action form the audio file path. Any
						// previous player is destroyed first so only one plays.
						String audioPath = Utils.joinList("/", paths.subList(1, paths.size()));
						localAudio = new LocalAudioPlayer(webview, new File(audioPath));
						localAudio.start ();
						localAudio.show();
						handled = true;

					} else if (action.equalsIgnoreCase("pageload")) {
						webview.injectJQueryScript ();
						handled = true;

					} else if (action.equalsIgnoreCase ("showSettings")) {
						startActivityForResult(new Intent (WebShellActivity.this,SettingsActivity.class),ACT_SETTINGS);
						handled = true;

					} else if (action.equalsIgnoreCase ("playYTvideo")) {
						// build the intent with the YouTube Android API helpers

						String ytCode = paths.get(1);

						// The two true flags ask the YouTube player to force full screen and to
						// finish when the video ends.
						Intent i = YouTubeIntents.createPlayVideoIntentWithOptions(WebShellActivity.this,
																													ytCode,
																													true,
																													true);
						try {
							startActivity(i);

						} catch (ActivityNotFoundException e) {
							Toast.makeText(WebShellActivity.this,
											"Error running YouTube Application",
											Toast.LENGTH_LONG).show();
							Logger.w(LOGTAG, "Unable to run YouTube for video id: " + ytCode);
						}
						handled = true;
						
					} else if (action.equalsIgnoreCase ("playYTplaylist")) {
						// build the intent with the YouTube Android API helpers
						
						String ytListId = paths.get(1);
						
						Intent i = YouTubeIntents.createPlayPlaylistIntent(WebShellActivity.this,
																													ytListId);
						// Asks the YouTube player for full screen.
						i.putExtra("force_fullscreen", true);
						try {
							startActivity (i);
							
						} catch (ActivityNotFoundException e) {
							Toast.makeText(WebShellActivity.this,
									"Error running YouTube Application",
									Toast.LENGTH_LONG).show();
							Logger.w(LOGTAG, "Unable to run YouTube for play list id: " + ytListId);
						}
						handled = true;

					} else if (action.equalsIgnoreCase ("openWindow")) {

						String winUrl = urlForFile(paths.get(1));
						
						try {
							if (winUrl != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(winUrl)));
							
						} catch (ActivityNotFoundException e) {
							Toast.makeText(WebShellActivity.this,
											R.string.NoAppForAction,
											Toast.LENGTH_SHORT).show();
							Logger.w(LOGTAG, "Could not open a new window for url: " + paths.get(1));
						}
						handled = true;
					}
				}

				if (!handled) {
					Logger.d(LOGTAG, "Ignoring unknown native:// request " + u.getEncodedSchemeSpecificPart ());
				}
				handled = true;

			} else {
				// not a request to us, check to see if it is an HTTP URL, if not, send it to
				// the Android "system"

				String scheme = u.getScheme();
				// For http, https and file URLs, a registered file extension sends the resource to
				// an external app. Anything else is left to the WebView (false) with the loading
				// overlay up.
				if (scheme.equalsIgnoreCase("http") ||
						scheme.equalsIgnoreCase("https") ||
						scheme.equalsIgnoreCase ("file")) {

					// check to see if this is a "file" we download seperately
					FileExtensions.ExtInfo info = null;
					if (fileExtensions != null) {
						info = fileExtensions.getExtInfo(u);
					}

					if (info != null) {
						Logger.i(LOGTAG, "Attempting to open application for: " + info.typeName);
						if (scheme.equalsIgnoreCase("file")) {
							Utils.loadFileInExternalApp(WebShellActivity.this, info, new File (u.getPath()));
						} else {
							Intent i = info.makeViewIntent(u);
							try {
								startActivity(i);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(WebShellActivity.this, "No application installed to view a " + info.typeName, Toast.LENGTH_LONG).show();
								Logger.w(LOGTAG, "Could not start an activity for: " + u.toString() + " - mime:" + info.typeName);
							}
						}
						handled = true;

					} else {
						showLoadingOverlay(true);
						handled = false;
					}

				} else {
					// let the system handle this, this may be a mailto URL to send email,
					// a tel: URL to call someone, who knows. Just let it ride and let the
					// system handle it, or not

					Logger.i(LOGTAG, "Letting system handle URL: " + url);
					// Any other scheme (mailto:, tel: and so on) goes to the system as a VIEW
					// intent.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					handled = true;
				}
			}

			return handled;
		}

		/**
		 * If the failing URL is on the application host, fall back to the cached start page.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingURL)
		{
			Logger.i(LOGTAG, "error loading url: " + failingURL + " - " + description);

			Uri url = Uri.parse(failingURL);
			// Hostless URLs are ignored. A failure on the app host reloads the app's start page
			// (the indexPage setting) from the cache. Failures on other hosts only drop the overlay.
			if (url.getHost() != null) {

				String aHost = Uri.parse(getString(R.string.appHost)).getHost();
				if (url.getHost().equalsIgnoreCase (aHost)) {
					// load the start page from the local cache instead

					File start = new File(Utils.getAppCache(WebShellActivity.this), settingsPrefs.getString("indexPage", getString(R.string.appStartResource)));
					String newUrl = start.toURI().toString();
					Logger.i(LOGTAG, "Unable to resolve host, using file URL: " + newUrl);
					loadUrl(newUrl);

				} else {
					showLoadingOverlay(false);
				}
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(LOGTAG, "Loading: " + url);

			// kill any audio that was previously created
			if (localAudio != null) {
				localAudio.destroy();
				localAudio = null;
			}
			// The overlay shows on every page start, including redirects, and is hidden in
			// onPageFinished. Audio is torn down on both start and finish.
			showLoadingOverlay(true);
		}
	}
}
