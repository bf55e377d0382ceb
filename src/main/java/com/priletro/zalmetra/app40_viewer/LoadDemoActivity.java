/*
 * Shows a form where the user enters an account email and an app ID, checks them with a background
 * server call, and then opens either a preparation screen or the web shell. Builds flagged as dev
 * or non-demo skip the form and forward at once. The lifecycle methods keep the email and ID
 * fields in step with the settings preferences, and onStop cancels a pending check. A
 * CheckValidApp task owned by the activity disables the form, writes the settings for the chosen
 * ID off the main thread, and reports back through the message WebView. That view's WebHandler
 * sends outside links to other apps.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

import java.io.File;

public class LoadDemoActivity extends Activity implements TextView.OnEditorActionListener {
    /** Logtag for this class- "LoadDemoActivity" */
    private static final String LOGTAG = "LoadDemoActivity";
    /**
     * Preference key under which onPause keeps the last email, so that onResume can refill the
     * field.
     */
    private static final String DEMO_LAST_EMAIL = "DEMO_LAST_EMAIL";
    private static final String DEMO_APP_ID = "anm0012";
    /**
     * The running verification task, kept so onStop can cancel it; null when no check is pending.
     */
    private CheckValidApp checkApp = null;
    /**
     * Shows the verify and error pages from the app's assets, or an empty page that clears them.
     */
    private WebView errorMsg = null;
    
    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Build resource flags pick the screen, and the dev flag wins over the demo flag. In both
        // forwarding branches finish() removes this screen, so Back does not return to it.
        if(getResources().getBoolean(R.bool.isDevApp)) {
            Intent toDev = new Intent(this, DevLoadActivity.class);
            startActivity(toDev);
            finish();
        } else if(!getResources().getBoolean(R.bool.isDemoApp)) {
            Intent toWeb = new Intent(this, WebShellActivity.class);
            startActivity(toWeb);
            finish();
        } else {
            // Logging to the cache file starts only on the demo path; the forwarding branches
            // leave Logger as it was.
            File logFile = new File(getCacheDir(), "app_log.txt");
            Logger.init(logFile);
    
            setContentView(R.layout.demoload);
            EditText ed = (EditText)findViewById(R.id.txtEmail);
            // Both fields share onEditorAction, so the Go action from either field starts a check.
            ed.setOnEditorActionListener(this);
            ed = (EditText)findViewById(R.id.txtAppId);
            ed.setOnEditorActionListener(this);
            
            errorMsg = (WebView)findViewById(R.id.webViewMessage);
            errorMsg.setBackgroundColor(Color.TRANSPARENT);
        
            //Block WebView from loading links in it's window
            WebViewClient client = new WebHandler();
            errorMsg.setWebViewClient(client);
    
            // On re-creation the message view is given an empty page, so a message shown earlier
            // is not kept.
            if(savedInstanceState != null) {
                errorMsg.loadData("<html><body></body></html>", "text/html", null);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences data = Utils.getSettingsPrefs(this);
        EditText ed = (EditText)findViewById(R.id.txtEmail);
        // The field is always set, to the stored email or to empty, so text typed before a pause
        // is replaced by what onPause stored.
        String lastEmail = data.getString(DEMO_LAST_EMAIL, null);
        if(lastEmail != null) {
            ed.setText(lastEmail);
        } else {
            ed.setText("");
        }
        
        ed = (EditText)findViewById(R.id.txtAppId);
        String aid = data.getString("aid", null);
        // The demo ID is never shown in the field. A stored ID of any other app is shown and
        // selected, so typing replaces it.
        if(aid != null && !aid.equals(DEMO_APP_ID)) {
            ed.setText(aid);
            ed.selectAll();
        } else {
            ed.setText("");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        //save demo email
        SharedPreferences data = Utils.getSettingsPrefs(this);
        EditText ed = (EditText)findViewById(R.id.txtEmail);
        String email = ed.getText().toString();
        // A blank email is not stored, so clearing the field does not erase the last saved one.
        if(!email.trim().equals("")) {
            data.edit().putString(DEMO_LAST_EMAIL, email).commit();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if(checkApp != null) {
            // cancel(false) does not interrupt the server call. doInBackground checks isCancelled
            // afterwards and then skips its preference writes, and onCancelled restores the form
            // instead of onPostExecute.
            checkApp.cancel(false);
            checkApp = null;
        }
    }
    
    /**
     * Locks both buttons and both fields while a check runs, so a second task cannot be started
     * from the form.
     */
    protected void enableInterface(boolean enable) {
        findViewById(R.id.btnLoadApp).setEnabled(enable);
        findViewById(R.id.btnLoadDemo).setEnabled(enable);
        findViewById(R.id.txtAppId).setEnabled(enable);
        findViewById(R.id.txtEmail).setEnabled(enable);
    }
    
    public void loadAppClick(View v) {
        EditText ed = (EditText)findViewById(R.id.txtAppId);
        String val = ed.getText().toString();
        String email = ((EditText)findViewById(R.id.txtEmail)).getText().toString();
        
        // The ID must be non-empty as typed, while the email is trimmed first. An ID made only of
        // spaces therefore passes on to the server check.
        if(val.equals("")) {
            Toast.makeText(this, "Please enter an ID", Toast.LENGTH_SHORT).show();
        } else if(email.trim().equals("")) {
            Toast.makeText(this, "Please enter your account email address.", Toast.LENGTH_SHORT).show();
        } else {
            if(!netAvailable()) {
                Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
            } else {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the verify page in the message view can be seen.
                imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                
                errorMsg.loadUrl("file:///android_asset/errors/verify.html");
        
                // A new task is made on each click, since an AsyncTask runs only once; it is
                // stored so onStop can cancel it.
                checkApp = new CheckValidApp(val, email);
                checkApp.execute();            
            }
        }
    }
    
    public void zalmeTraClick(View v) {
        SharedPreferences data = Utils.getSettingsPrefs(this);
        // Switching from another app ID to the demo first wipes all settings and the cached app
        // files. If the demo is already current, both are kept.
        if(!data.getString("aid", "").equals(DEMO_APP_ID)) {
            data.edit().clear().commit();
            //deleteDir is a static method that simply purges the given directory & files
            BaseUpdateTask.deleteDir(Utils.getAppCache(this));
        }
        
        // Unlike a verified ID, the demo sets copyFiles to true. The shell then opens with this
        // screen left on the stack.
        data.edit().putString("aid", DEMO_APP_ID).putBoolean("updateStart", true).putBoolean("copyFiles", true).commit();
        Intent webInt = new Intent(this, WebShellActivity.class);
        startActivity(webInt);
    }
    
    private boolean netAvailable() {
        return Utils.isNetworkAvailable(this);
    }

    /*this method overrides the link to use the device's url handler
     */
    private class WebHandler extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only file URLs, such as the bundled error pages, load in the message view. Any other
            // link goes to an app that handles ACTION_VIEW.
            if(!url.startsWith("file://")) {
                //Send link to device
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    // The toast shows at most the first 20 characters of the link, while the log
                    // keeps the whole link.
                    String trimmedUrl = url;
                    if(trimmedUrl.length() > 20) {
                        trimmedUrl = trimmedUrl.substring(0, 20);
                    }
                    Toast.makeText(LoadDemoActivity.this, "Unable to handle link: " + trimmedUrl, Toast.LENGTH_LONG).show();
                    Logger.e(LOGTAG, "Couldn't handle url: " + url, e);
                }
                // Returning true stops the WebView from loading the link itself, whether or not
                // another app took it.
                return true;
            } else {
                return false;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Go starts the check from either field. Next is handled only on the email field, where it
        // moves focus to the ID field. Any other action returns false, so the system acts as it
        // would by default.
        switch(actionId) {
            case EditorInfo.IME_ACTION_GO:
                loadAppClick(v);
                handled = true;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                if(v.getId() == R.id.txtEmail) {
                    View lView = findViewById(R.id.txtAppId);
                    lView.requestFocus();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /*This class verifies the AppID entered by the user and also checks that the LVD has run on that App ID*/
    protected class CheckValidApp extends AsyncTask<Void, Void, Boolean[]> {

        String aid;
        String email;
        
        public CheckValidApp(String appID, String user) {
            aid = appID;
            email = user;
        }
        
        @Override
        protected void onPreExecute() {
            enableInterface(false);
        }
        
        @Override
        protected Boolean[] doInBackground(Void... params) {
            // The result is read by index: 0 says whether the ID is valid and 1 gives the crawl
            // check. null stands for a failed call.
            Boolean[] res = WebService.checkNativeApp(LoadDemoActivity.this, aid, email);
            if(isCancelled()) {
                res = null;
            } else {
                // Settings are written only when both checks pass, and they are written here on
                // the worker thread. The new ID itself is stored later, in onPostExecute.
                if(res != null && res[0] && res[1]) { //valid app. lvd has run        
                    SharedPreferences data = Utils.getSettingsPrefs(LoadDemoActivity.this);
                    SharedPreferences.Editor editor = data.edit();
                    // Example: with stored ID "abc" and entered ID "xyz", all settings are cleared
                    // and committed, the two update times are set to -1 and the app cache is
                    // deleted. The commit below then saves the times together with the update
                    // flags.
                    if(!data.getString("aid", "").equals(aid)) {
                        Logger.v(LOGTAG, "New app id: (" + aid + ") entered and will be loaded, clearing cache and all values");
                        //new aid entered, wipe cache and all values
                        
                        editor.clear().commit();
                        editor.putLong("lastUpdate", -1L).putLong("lastInfoUpdate", -1L);
                        BaseUpdateTask.deleteDir(Utils.getAppCache(LoadDemoActivity.this));
                    }
                    // copyFiles is false for a verified ID, in contrast to the demo path in
                    // zalmeTraClick.
                    editor.putBoolean("updateStart", true).putBoolean("copyFiles", false).commit();
                }
            }
            return res;
        }
        
        @Override
        protected void onPostExecute(Boolean[] result) {
            enableInterface(true);
            
            // A null result is a failed server call; a cancelled task goes to onCancelled.
            if(result == null) {
                Toast.makeText(LoadDemoActivity.this, R.string.serverError, Toast.LENGTH_SHORT).show();
            } else if(!result[0]) { //valid app?
                errorMsg.loadUrl("file:///android_asset/errors/invalidapp.html");
            } else if(!result[1]) { //lvd run?
                errorMsg.loadUrl("file:///android_asset/errors/notcrawled.html");            
            } else { //good app
                // Clears any earlier error page before leaving this screen.
                errorMsg.loadData("<html><body></body></html>", "text/html", null);
                SharedPreferences data = Utils.getSettingsPrefs(LoadDemoActivity.this);
                // The preferences cleared in doInBackground no longer hold an "aid", so a newly
                // entered ID always takes this branch. An ID that was already stored goes straight
                // to the shell.
                if(!data.getString("aid", "").equals(aid)) { //app id differs, splash screen appears and installation begins.
                    data.edit().putString("aid", aid).commit();
                    Intent prepareIntent = new Intent(LoadDemoActivity.this, PrepareDemoActivity.class);
                    startActivity(prepareIntent);
                } else { //same app id, go straight to the shell
                    Intent webInt = new Intent(LoadDemoActivity.this, WebShellActivity.class);
                    startActivity(webInt);
                }
                
            }
        }
        
        @Override
        protected void onCancelled() {
            // Cancelled in onStop: the form is given back when the user returns.
            enableInterface(true);
            // Clears the verify page, since no result will replace it.
            errorMsg.loadData("<html><body></body></html>", "text/html", null);
        }
    }
}
