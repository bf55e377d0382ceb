package com.priletro.zalmetra.app40_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

import zalmetra.sec.mta5405.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * CacheFetchTask is responsible for fetching all of the data from the assets directory and updating
 * the local files if necessary. It also checks to see if updates are available, but doesn't do the updates.
 */
public class CacheFetchTask extends AsyncTask<Void, Float, CacheHandler> {

    private static final String LOGTAG = "CacheFetchTask";

    /** reference to the activity */
    WebShellActivity activity = null;

    /** reference to the cache handler */
    CacheHandler ch = null;

    /** reference to the webservice fetch task */
    WebService wsTask = null;

    /** reference to the asset manager */
    AssetManager am = null;

    /** the timestamp for the assets to copy */
    long assetCreatedDate;

    /** the timestamp for the info last downloaded */
    long infoTimestamp;

    private boolean updateReady = false;

    private boolean infoUpdateReady = false;

    File root;

    public CacheFetchTask(WebShellActivity webShellActivity){
        activity = webShellActivity;
        // Both resource strings must parse as long values, or the constructor throws
        // NumberFormatException.
        assetCreatedDate = Long.parseLong(activity.getString(R.string.assetTimestamp));
        infoTimestamp = Long.parseLong(activity.getString(R.string.infoTimestamp));
        activity.lastUpdateCheck = SystemClock.elapsedRealtime();
        root = Utils.getAppCache(activity);
    }

    /**
     * Runs on the UI thread. The web service check starts only when a network is available;
     * otherwise wsTask stays null and both ready flags stay false.
     */
    @Override
    protected void onPreExecute() {
        Logger.v(LOGTAG, "Starting CacheFetch Task");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isAvailable()){
            wsTask = new WebService();
            wsTask.execute(activity);
        }

    }

    @Override
    protected CacheHandler doInBackground(Void... params) {
        ch = new CacheHandler(root);
        SharedPreferences data = Utils.getSettingsPrefs(activity);
        // if no files copy over again
        if(root.list().length == 0 || data.getBoolean("copyFiles", true)){
            Logger.i(LOGTAG, "Copying Asset files over");
            doDir("");
            ch.reparseLocal();
            // The copied files are dated with the bundled asset timestamp, and clearing copyFiles
            // stops later launches from copying again.
            data.edit().putLong("lastUpdate", assetCreatedDate)
                    .putLong("lastInfoUpdate", infoTimestamp)
                    .putBoolean("copyFiles", false).commit();
        }

        // load the file extensions into the activity
        activity.loadFileExtensions(new File(ch.getRoot(), "fileext.xml"));

        try{
            if(wsTask != null){
                // Blocks this background thread until the web service task finishes. The result is
                // read as {files update ready, info update ready}. Any failure, including a null
                // result, is logged and leaves both flags false.
                Boolean[] result = wsTask.get();
                if(result.length != 2){
                    Logger.w(LOGTAG, "Error retrieving webservice info");
                } else {
                    updateReady = result[0];
                    infoUpdateReady = result[1];
                }
            }

        } catch (Exception e){
            Logger.e(LOGTAG,"Error on webservice task: " + e.getMessage(), e);
        }

        return ch;
    }


    public boolean updateReady(){
        return updateReady;
    }

    public boolean infoUpdateReady(){
        return infoUpdateReady;
    }

    /**
     * Helper function to get all of the assets
     * @param path the path to search for assets, can be empty string to do top level
     */
    private void doDir(String path){
        if(am == null) am = activity.getAssets();
        try {
            String assetPath;
            if(path.equals("")){
                assetPath = "res";
            } else {
                assetPath = "res/" + path;
            }

            for(String s : am.list(assetPath)){
                try{
                    File f = new File(path, s);
                    if(f.isDirectory()) {
                        doDir(f.getPath());
                    } else {
                        InputStream in = am.open(assetPath + "/" + s);
                        // With the top-level path "" this gives "/name". The resulting relative
                        // path keeps its leading separator, in the same form as the local log
                        // keys.
                        try {
                            ch.writeToFile(new File(ch.getRoot(), path+ "/"+ s), in, assetCreatedDate);
                        } finally {
                            in.close();
                        }
                    }

                } catch (FileNotFoundException e){
                    // guess it must be a directory
                    if(path.equals("")){
                        doDir(s);
                    } else {
                        doDir(path + "/" + s);
                    }
                } catch (IOException e) {
                    Logger.e(LOGTAG, "Unknown IO Exception getting asset: " + s, e);
                }
            }
        } catch (IOException e) {
            Logger.e(LOGTAG, "IOException getting assets", e);
        }
    }

    protected void onPostExecute(final CacheHandler ch) {
        release();
    }

    /**
     * if cancelled release all resources
     */
    @Override
    protected void onCancelled(){
        super.onCancelled();
        release();
    }

    /**
     * releases all resources
     */
    public void release(){
        activity = null;
        am = null;
    }
}
