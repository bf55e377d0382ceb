package com.priletro.zalmetra.app40_viewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

/**
 * This is responsible for dealing with and handling the cache.
 * It helps you track which files are downloaded and move them to the actual cache folder.
 * If you get a list of the local files and the remote files you can get which ones need updated
 * from it and update locallogs when complete.
 * You can find these files easier and there utility is better than just the File Class in this case.
 */
public class CacheHandler {

    private static final String LOGTAG = "CacheHandler";

    /** A collection of all of the remote logs */
    private HashMap<String, RemoteLog> remoteLogs = new HashMap<String,RemoteLog>();

    /** A collection of all of the local logs */
    private HashMap<String, Long> localLogs = new HashMap<String, Long>();

    /** A reference to the root folder of the web directory */
    private File root;

    /**
     * instantiate the cacheHandler
     * @param root File directory to set as the root
     * @throws IllegalArgumentException if the root isn't a directory
     */
    public CacheHandler(File root){
        if(!root.isDirectory()){
            throw new IllegalArgumentException("root must be a directory");
        } else {
            this.root = root;
            if(!root.exists()){
                try {
                    root.createNewFile();
                    root.mkdirs();
                } catch (IOException e) {
                    Logger.e(LOGTAG, "Unable to create root directory: "
                            + root.getName(), e);
                }
            }
            parseDir(root);
        }
    }

    /**
     * Helper function to parse files in cacheDir
     * @param dir the directory to scan recursively into the local logs
     */
    private void parseDir(File dir){
        String rootPath = root.getPath();

        for(File f : dir.listFiles()){
            if(f.isDirectory()){
                parseDir(f);
            } else if(f.isFile()) {
                String path = f.getPath();
                if(path.startsWith(rootPath)){
                    path = path.substring(rootPath.length());
                }
                localLogs.put(path, f.lastModified());
            }
        }
    }

    /**
     * instantiate the cacheHandler.
     * @param rootPath The path to use for the root folder containing the files
     * @throws IllegalArgumentException if path doesn't point to a Directory
     */
    public CacheHandler(String rootPath) {
        this(new File(rootPath));
    }

    /**
     * Reparse the local files
     */
    public void reparseLocal(){
        // This replaces the map rather than clearing it, so files removed from disk drop out. A
        // map obtained earlier from getLocalLogs keeps the old entries.
        localLogs = new HashMap<String, Long>();
        parseDir(root);
    }

    /**
     * Add a remote file log entry
     * @param url Fully Qualified URL Pointing to File
     * @param date Date the remote file was last modified in this format: "/Date(unixTimeStamp)/"
     * @param localPath File Path Relative to the Root of the website directory, i.e. /index.html for a file at the root
     */
    public void setRemoteLog(String url, String date, String localPath){
        // A second call with the same localPath replaces the earlier entry.
        long d = parseDate(date);
        remoteLogs.put(localPath, new RemoteLog(url, d));
    }

    /**
     * A helper function to parse the date and return it as a long. Expects the date in this format
     * /Date(unixtimestamp)/ - where unix timestamp is a long
     * @param strDate the string to parse
     * @return the date as a long value, or 0 if the format isn't recognised
     */
    private long parseDate(String strDate){
        long d;
        if(strDate.startsWith("/Date(") && strDate.endsWith(")/")){
            String temp = strDate.substring(6, strDate.length()-2);
            try {
                d = Long.parseLong(temp);
            } catch (NumberFormatException e) {
                // e.g. a time-zone offset after the timestamp: "/Date(unixtimestamp+0100)/"
                Logger.w(LOGTAG, "Unable to parse date: " + strDate);
                d = 0;
            }
        } else {
            Logger.w(LOGTAG, "Unable to parse date: " + strDate);
            d = 0;
        }
        return d;
    }

    /**
     * This will find all of the files with different date. This should be run immediately after setRemoteLog has been called
     * with ever remote file to be parsed in.
     * @return A HashMap looking this: HashMap<relativePathLocalCache, RemoteLog> - If it deleted the file locally the remote
     * will be null. If there is no data for the root directory (localLog > remoteData = dataShouldReset) may not return particularly accurate
     * results as it can't accurately assume what files should be delete
     */
    public HashMap<String, RemoteLog> expiredFiles(){
        HashMap<String, RemoteLog> res = new HashMap<String, RemoteLog>();

        if(!remoteLogs.isEmpty()){
            // runs first to find deleted locally and those with differing data (remotely changed)
            for(String loc : localLogs.keySet()){
                //if the localLog is no longer remote delete
                if(remoteLogs.containsKey(loc)){
                    long locDate =  localLogs.get(loc);
                    RemoteLog rLog = remoteLogs.get(loc);
                    long rDate = rLog.date;
                    // remote copy is newer, so download it again
                    if(rDate > locDate){
                        res.put(loc, rLog);
                    }

                // local not returned in remote means file moved remotely need to delete.
                // note the remote copy will be downloaded below.
                } else {
                    // set remoteLog to null to delete
                    res.put(loc, null);
                }
            }

            // check for files remote but not local -> set them to be downloaded
            for(String loc : remoteLogs.keySet()){
                if(!localLogs.containsKey(loc)){
                    res.put(loc, remoteLogs.get(loc));
                }
            }
        }
        return res;
    }

    /**
     * Writes the contents of an InputStream to a file
     * @param file Directly to the file to write.
     * @param in InputStream to read from
     * @param timestamp Date in ms when the file was last modified [0 or less sets it to 0]
     * @param size maximum number of bytes to transfer per chunk
     * @return the number of bytes written.
     * @throws IOException if could not read or write files
     * @throws ClosedByInterruptException if the thread was interrupted while accessing the data.
     */
    public long writeToFile(File file, InputStream in, long timestamp, long size) throws IOException, ClosedByInterruptException{
        FileOutputStream stream = null;
        FileChannel outChan = null;
        ReadableByteChannel inChan = null;
        long curPos = 0;

        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }

        try{
            stream = new FileOutputStream(file);
            outChan = stream.getChannel();
            inChan = Channels.newChannel(in);
            long nBytes = 0;
            // transferFrom may move fewer than size bytes per call. The loop ends on the first
            // call that moves none.
            do{
                nBytes = outChan.transferFrom(inChan, curPos, size);
                curPos += nBytes;
            } while(nBytes > 0);
            // Set after the data is written, because writing changes the modification time.
            if(timestamp > 0){
                file.setLastModified(timestamp);
            } else {
                file.setLastModified(0);
            }
        } catch (ClosedByInterruptException e){
            Logger.d(LOGTAG, file.getName() + " could not be written as an interrupt exception occurred");
            throw e;
        } catch (IOException e){
            Logger.e(LOGTAG, "Error with FileOutputStream for " + file.getName() + " aborting", e);
            throw e;
        } finally{
            if(outChan != null){
                outChan.close();
            }
            if(inChan != null){
                inChan.close();
            }
            if(stream != null){
                stream.close();
            }
        }

        return curPos;
    }

    /**
     * Uses a fixed chunk size of 10240 bytes.
     */
    public void writeToFile(File file, InputStream in, long timeStamp) throws IOException {
        writeToFile(file, in, timeStamp, 10240);
    }

    /**
     * Returns the root directory
     * @return The root directory
     */
    public File getRoot(){
        return root;
    }

    /**
     * Returns all of the remote logs.
     * @return HashMap with relativePath as the key and the Remote log as the Value
     */
    public HashMap<String, RemoteLog> getRemoteLogs(){
        // This is the handler's own map, so changes by the caller affect expiredFiles and
        // setRemoteLog.
        return remoteLogs;
    }

    /**
     * Returns all of the files that have local Logs or have existed in past but haven't been deleted
     * @return HashMap of local files with relativePath as the key and the last modified date as the value
     */
    public HashMap<String, Long> getLocalLogs(){
        return localLogs;
    }

    /**
     * Reset the remote data
     */
    public void clearRemoteLogs(){
        // Installs a new map; a map returned earlier by getRemoteLogs keeps its entries.
        remoteLogs = new HashMap<String, RemoteLog>();
    }

    /**
     * A simple class to hold the remote logs so they can be accessed easier
     */
    public class RemoteLog{

        public RemoteLog(String url, long date){
            this.url = url;
            this.date = date;
        }

        /** The url to the remote file */
        public String url = null;
        /** The date in mileseconds the file was last modified */
        public long date = -1;

        @Override
        public int hashCode() {
            // Uses url alone, which stays consistent with equals because equal objects share a
            // url. url must not be null here or in equals.
            return url.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if(other != null && other instanceof RemoteLog){
                RemoteLog r = (RemoteLog) other;
                if(this.url.equals(r.url) && this.date == r.date){
                    result = true;
                }
            }
            return result;
        }
    }
}
