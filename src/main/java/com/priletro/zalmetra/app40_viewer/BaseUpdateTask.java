package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * This class downloads files from the server and updates the app and puts them into the cache. It also updates
 * the app info at the same time.
 */
public abstract class BaseUpdateTask extends AsyncTask<Boolean, Integer, Boolean>{

    /**
     * Attempts per file. Only socket errors and timeouts lead to another attempt; any other
     * IOException stops work on that file after one try.
     */
    protected static final int MAX_RETRY = 3;

    private static final String LOGTAG = "BaseUpdateTask";

    /** holds all the files and their remote date */
    protected HashMap<String, CacheHandler.RemoteLog> files = null;
    /** total number of files to download */
    protected int totalFiles = 0;
    /** true if you are forcing a reload */
    private boolean forced = false;
    /** the current Activity */
    protected Activity curActivity = null;
    /** the cache handler */
    protected CacheHandler ch = null;

    /**
     * When force is true, doInBackground runs both the file update and the info update whatever
     * its params say, and every remote file is downloaded, not just the expired ones.
     */
    public BaseUpdateTask(Activity activity, CacheHandler cache, boolean force){
        ch = cache;
        forced = force;
        curActivity = activity;
    }

    /**
     * Runs on the UI thread once the download list is fixed and before any file is fetched.
     */
    protected void onNumFilesKnown(int nFiles){
        // override to do things when you know how many files there are
    }

    /**
     * params[0] asks for the file update and params[1] for the info update, so at least two values
     * must be passed. Returns false on cancel, or when the server lists no files; in that case the
     * info update is skipped too.
     */
    @Override
    protected Boolean doInBackground(Boolean... params) {
        boolean result = true;
        SharedPreferences data = Utils.getSettingsPrefs(curActivity);
        if(params[0] || forced){
            Logger.i(LOGTAG, "Fetching remote logs now");
            WebService.retrieveLog(curActivity, ch);

            if(isCancelled()){
                return false;
            }

            if(ch.getRemoteLogs().isEmpty()){
                return false;
            }

            // if forced force update all
            if(forced){
                files = ch.getRemoteLogs();
            } else {
                files = ch.expiredFiles();
            }
            totalFiles = files.size();
            curActivity.runOnUiThread(new Runnable(){
                public void run() {
                    onNumFilesKnown(totalFiles);
                }
            });

            if(!updateData()) {
                result = false;
            } else {

                // lastUpdate is moved forward only after updateData reports success. A stored
                // value below zero means the web service never wrote one.
                long date = data.getLong("newUpdate", -1);
                if(date < 0) {
                    Logger.w(LOGTAG, "No value for the new update");
                } else {
                    data.edit().putLong("lastUpdate", date).commit();
                }
            }
            if(isCancelled()){
                return false;
            }
        }

        if(params[1] || forced){
            Logger.i(LOGTAG, "Updating App Info");
            if(!WebService.updateInfo(curActivity)){
                result = false;
            } else {
                long date = data.getLong("newUpdateInfo", -1);
                if(date < 0) {
                    Logger.w(LOGTAG, "No value for the new update info");
                } else {
                    data.edit().putLong("lastInfoUpdate", date).commit();
                }
            }
        }

        return result;
    }


    /**
     * this will try to update the actual files one at a time. It will try MAX_RETRY times
     * to download each file and skip those that fail. By default will put all files
     * into the update folder within the cache until all have been downloaded. Then it will move them in.
     * Files that are not returned (I.E. no longer on the server will be deleted)
     * @return returns true if successfully got all files or 0 files to retrieve
     */
    protected boolean updateData(){
        Logger.i(LOGTAG, "Updating " + Integer.toString(totalFiles) + " files in cache");
        int nFiles = 0;
        File updateFolder = new File(curActivity.getCacheDir(), "update");
        final File root = ch.getRoot();

        // delete old update temp folder that could have not made it.
        deleteDir(updateFolder);

        // hold files to be deleted here
        LinkedList<String> filesToDelete = new LinkedList<String>();

        long totalSize = 0;
        boolean allOk = true;

        //do the file download into the temp update folder in the cache
        for(String loc : files.keySet()){
            if(isCancelled()){
                return false;
            }
            File f = new File(updateFolder, loc);
            // Canonical paths are checked against both the temporary folder and the real cache, so
            // a key such as "../x" that escapes either one is never written. It still counts
            // toward progress so the count can reach totalFiles.
            if(!isWithin(updateFolder, f) || !isWithin(root, new File(root, loc))){
                Logger.w(LOGTAG, "Skipping file outside of cache: " + loc);
                nFiles += 1;
                publishProgress(nFiles);
                continue;
            }
            // this is the remote file to get url and date from
            CacheHandler.RemoteLog rLog = files.get(loc);

            if(rLog != null){
                InputStream in = null;
                HttpURLConnection conn = null;
                URL url = null;
                int attempts = 0;
                boolean success = false;

                // A malformed URL stops the whole update. Files already fetched stay in the update
                // folder until the next run deletes it.
                try{
                    url = new URL(rLog.url);
                } catch (MalformedURLException e){
                    // a bad url aborts the whole update
                    Logger.e(LOGTAG, "Malformed URL: " + rLog.url + ", file: " + loc, e);
                    Logger.e(LOGTAG, "**Aborting update Process**");
                    return false;
                }

                while(attempts < MAX_RETRY && !success){
                    if(isCancelled()){
                        return false;
                    }

                    try{
                        attempts++;  // try to get the file X times

                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(WebService.CONNECT_TIMEOUT);
                        conn.setReadTimeout(WebService.READ_TIMEOUT);
                        int length = conn.getContentLength();
                        // getContentLength gives -1 when the length is unknown. This size is only
                        // the chunk size for writeToFile, so 10240 bytes is used as a fallback.
                        if(length < 1) length = 10240;
                        in = conn.getInputStream();
                        // writeToFile stamps the file with the remote date, so the next
                        // expiredFiles call sees equal dates and skips it.
                        totalSize += ch.writeToFile(f, in, rLog.date, length);
                        in.close();
                        success = true;
                    } catch (SocketException e){
                        Logger.w(LOGTAG, "SocketException (" + e.getMessage() + ") on url: " + url + " retrying...");
                    } catch (SocketTimeoutException e){
                        Logger.d(LOGTAG, "Socket timed out connecting or reading url: " + url + " retrying...");
                    } catch (ClosedByInterruptException e){
                        Logger.d(LOGTAG, "Interrupt exception writing file: " + loc);
                        return false;
                    } catch (IOException e) {
                        // server returned an error... skip file unlikely to work after more attempts
                        Logger.e(LOGTAG, "IOException on url: " + rLog.url + " and file: " + loc);
                        Logger.e(LOGTAG, e.getMessage(), e);
                        break;
                    } finally {
                        // Runs after every attempt, including break and return. Clearing in and
                        // conn stops a later attempt from closing the same objects again.
                        if(conn != null) conn.disconnect();
                        if(in != null){
                            try {
                                in.close();
                            } catch (IOException e) {
                                Logger.w(LOGTAG, "Error closing input stream", e);
                            }
                        }
                        in = null;
                        conn = null;
                    }
                }
                // A failed file keeps its cached copy (a partial download is dropped) and makes
                // updateData return false.
                if(!success){
                    Logger.w(LOGTAG, "Aborted downloading of: " + loc);
                    f.delete();
                    allOk = false;
                }
            } else {
                // if remote file null
                filesToDelete.add(loc);
            }
            nFiles += 1;
            publishProgress(nFiles);
        }

        //clean up any stray files (locallogs - remote logs = files) from actual cache
        Logger.v(LOGTAG, "Total Download size: " + Long.toString(totalSize));
        // if all files should be downloaded then delete all files in cache, but for those whose
        // download failed, which keep their cached copy
        if(forced && totalFiles > 0){
            for(String fname : ch.getLocalLogs().keySet()){
                File f = new File(ch.getRoot(), fname);
                if(files.get(fname) != null && !new File(updateFolder, fname).exists()) continue;
                if(!f.delete()) Logger.e(LOGTAG, "Error deleting file: " + f.getPath());
            }
        // otherwise delete only those that don't have remote links awaiting download
        } else if (!filesToDelete.isEmpty()) {
            // These are the entries that expiredFiles mapped to null, meaning they no longer exist
            // on the server.
            for(String name : filesToDelete){
                File f = new File(ch.getRoot(),name);
                if(!f.delete()) Logger.e(LOGTAG, "Error deleting file: " + f.getPath());
            }
        }

        // move all files into the actual cache overwriting old ones.
        for(String loc : files.keySet()){
            File temp = new File(updateFolder, loc);
            // this is the actual filename and path
            File f = new File(root, loc);
            if(!isWithin(updateFolder, temp) || !isWithin(root, f) || (files.get(loc) != null && !temp.exists())){
                continue;
            }
            // The old copy is removed before the rename because File.renameTo's behaviour with an
            // existing target differs by platform. This also removes files that are only being
            // deleted.
            f.delete();
            File path = f.getParentFile();
            if(!path.exists()){
                path.mkdirs();
            }
            if(files.get(loc) != null && temp.exists()){
                if(!temp.renameTo(f)){
                    Logger.e(LOGTAG, "Error renaming temporary file: " + loc);
                    allOk = false;
                }
            }
        }

        deleteDir(updateFolder);
        // Rebuilds localLogs from disk so the new modification dates are used by the next
        // comparison.
        ch.reparseLocal();

        return allOk;
    }

    /**
     * Checks that a file resolves to a location inside the given base directory
     * @param base the base directory
     * @param f the file to check
     * @return true if f lies within base
     */
    private static boolean isWithin(File base, File f){
        try {
            String basePath = base.getCanonicalPath();
            if(!basePath.endsWith(File.separator)){
                basePath += File.separator;
            }
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            Logger.w(LOGTAG, "Unable to resolve path: " + f.getPath(), e);
            return false;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        cleanUp();
    }

    /**
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     * Children are removed first because a directory must be empty before it can be deleted.
     * Failures are ignored.
     */
    public static void deleteDir(File f){
        File[] files = f.listFiles();
        if(files == null){
            f.delete();
            return;
        }
        for (File subFile : files) {
            deleteDir(subFile);
        }
        f.delete();
    }

    protected void cleanUp(){
        curActivity = null;
    }
}
