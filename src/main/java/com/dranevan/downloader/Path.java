/*
 * Keeps each download as a media file in an "mp3" directory plus a JSON ".dat" record in a sibling
 * "data" directory, under either external storage (public) or the app's files directory (private).
 * The constructor creates all four directories and stores the result in canDownload. cleanPath
 * then deletes records older than ten days and unmatched public files, clearing canDownload if an
 * exception escapes. The populate methods parse every .dat record into a DataEntry and add it to
 * the caller's queue. The static helpers build paths by joining directory, "/" and filename,
 * adding ".dat" for records, and DeleteFilesFilter depends on that naming to pair files.
 */
package com.dranevan.downloader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dranevan.downloader.internal.DataEntry;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.PriorityQueue;

public class Path {
    Context context;
    Gson gson;
    boolean canDownload = true;
    
    public Path(Context context)
    {
        this.context = context;
        gson = new Gson();
        // canDownload is false if any of the four directories is missing after creation was
        // attempted.
        canDownload = ensureDirectories();
    }
    
    private boolean ensureDirectories() {
        return ensureDirectory(getPublicDirectory(false))
            & ensureDirectory(getPublicDirectory(true))
            & ensureDirectory(getPrivateDirectory(context, true))
            & ensureDirectory(getPrivateDirectory(context, false));
        // calls ensureDirectory on the directories before doing &, so no short circuiting!
    }

    private boolean ensureDirectory(String directory) {
        File f = new File(directory);

        // mkdir creates only the last path element, but the directory getters have already run
        // mkdirs, so this mostly confirms the directory exists.
        return (f.exists() || f.mkdir()); 
    }
    
    protected void populatePrivateDataFiles(PriorityQueue<DownloaderDataEntry> queue) {
        populateDataFiles(getPrivateDirectory(context, true), queue);
    }
    
    protected void populatePublicDataFiles(PriorityQueue<DownloaderDataEntry> queue) {
        populateDataFiles(getPublicDirectory(true), queue);
    }

    /**
     * Gson builds the concrete DataEntry class because the interface type cannot be instantiated;
     * each entry that parses is added to the caller's queue.
     */
    private void populateDataFiles(String dataPath, PriorityQueue<DownloaderDataEntry> list) {
        File directory = new File(dataPath);
        File[] files = directory.listFiles(new DataFilesFilter());
        // null when the directory cannot be listed, e.g. unmounted storage: nothing to load.
        if (files == null) {
            return;
        }
        for(File f: files) {
            try (FileReader reader = new FileReader(f)) {
                DownloaderDataEntry entry = gson.fromJson(reader, DataEntry.class);
                // A null result is only logged and the file is kept, unlike a read or parse
                // failure, which deletes it.
                if(entry == null) {
                    Log.i("dranevan","null data object!");
                } else {
                    list.add(entry);
                }
            } catch (IOException | JsonParseException e) {
                Log.i("dranevan","loading cached audio error",e);
                // A data file that cannot be read or parsed is removed so that later scans do not
                // retry it.
                f.delete();
            }
        }
    }
    
    /**
     * Old records go first so that their media files lose their partner and are then removed by
     * the broken-file pass. An exception here, for example a null listing from listFiles in a for
     * loop, sets canDownload to false.
     */
    public void cleanPath() {
        try {
            // always clean old first
            deleteOldFiles();
            // then clean broken. not foolproof
            deleteBrokenFiles();
            deleteBrokenFiles(); // run twice
        } catch (Exception e) {
            canDownload = false;
        }
    }
    
    /**
     * Only the two data directories are scanned; a stale public media file is removed later by
     * deleteBrokenFiles once its .dat is gone.
     */
    private void deleteOldFiles() {
        OldFilesFilter filter = new OldFilesFilter();
        {
            File dir = new File(getPublicDirectory(true));
            for (File f: dir.listFiles(filter)) {
                f.delete();
            }
        }
        
        {
            File dir = new File(getPrivateDirectory(context, true));
            for (File f: dir.listFiles(filter)) {
                f.delete();
            }
        }
    }

    /**
     * Accepts a file whose partner in the opposite directory of the same storage area does not
     * exist, so listFiles returns exactly the orphans to delete.
     */
    private class DeleteFilesFilter implements FilenameFilter {
        boolean isDataDirectory;
        String otherDir;

        public DeleteFilesFilter(boolean isDataDirectory, boolean shouldBePublic) {
            if(shouldBePublic) {
                // isDataDirectory here is the constructor parameter, so otherDir is the media
                // directory when scanning data and the data directory when scanning media.
                otherDir = getPublicDirectory(!isDataDirectory);
            } else {
                otherDir = getPrivateDirectory(context, !isDataDirectory);
            }
            this.isDataDirectory = isDataDirectory;
        }

        @Override
        public boolean accept(File dir, String name) {
            String otherTarget;
            if (isDataDirectory) { // we found a .dat, check for a match in non-data
                // Drops the four-character ".dat" suffix: "a.mp3.dat" is checked against
                // otherDir/a.mp3, so every name in the data directory is assumed to end with
                // ".dat".
                otherTarget = getTarget(otherDir, name.substring(0, name.length() - 4));
            } else { // we found a something in non-data, check for a .dat match
                // "a.mp3" is checked against otherDir/a.mp3.dat.
                otherTarget = getDataTarget(otherDir, name);
            }
            return !new File(otherTarget).exists();
        }
    }

    /**
     * Only the public directories are checked. The media pass runs before the record pass, so the
     * public media files whose records deleteOldFiles removed are deleted in the first pass.
     */
    private void deleteBrokenFiles() {
        {
            // first pass removes dead mp3s
            String path = getPublicDirectory(false); // this time look at non-data path
            File directory = new File(path);
            File[] files = directory.listFiles(new DeleteFilesFilter(false, true));
            for (File f : files) {
                f.delete(); // kill it
            }
        }

        {
            // then a pass removes dead dats
            String path = getPublicDirectory(true); // this time look at data path
            File directory = new File(path);
            File[] files = directory.listFiles(new DeleteFilesFilter(true, true));
            for (File f : files) {
                f.delete(); // so long!
            }
        }
    }
    
    private class DataFilesFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name) {
            return name.endsWith(".dat");
        }
    }
    
    private class OldFilesFilter implements FileFilter {
        /**
         * 10 * 1000 * 60 * 60 * 24 = 864,000,000 ms, which still fits in an int before widening to
         * long.
         */
        private static final long tenDays = 10 * 1000 * 60 * 60 * 24;
        long now;
        public OldFilesFilter() {
            // Captured once, so every file in one listing is compared against the same instant.
            now = Calendar.getInstance().getTimeInMillis();
        }
        @Override
        public boolean accept(File file) {
            // lastModified returns 0 for a file that no longer exists, which makes diff large and
            // the file counts as old.
            long diff = now - file.lastModified();
            return (diff > tenDays);
        }
    }
    
    public static String getDataPath(Context context, DownloaderDataEntry e) {
        if(e.isPublic()) {
            // A public entry named "a.mp3" maps to <external storage>/ssa/data/a.mp3.dat.
            return getDataTarget(getPublicDirectory(true), e.getFilename());
        } else {
            return getDataTarget(getPrivateDirectory(context, true), e.getFilename());
        }
    }

    public static String getLocalPath(Context context, boolean isPublic, String filename) {
        if(isPublic) {
            return getTarget(getPublicDirectory(false), filename);
        } else {
            return getTarget(getPrivateDirectory(context, false), filename);
        }
    }
    
    public static String getLocalPath(Context context, DownloaderDataEntry e) {
        return getLocalPath(context, e.isPublic(), e.getFilename());
    }
    
    protected static String getDataTarget(String directory, String filename) {
        return getTarget(directory, filename) + ".dat";
    }

    protected static String getTarget(String directory, String filename) {
        // File.getAbsolutePath drops trailing separators, so joining with "/" yields a single
        // slash.
        return directory + "/" + filename;
    }
    
    public static String getPublicDirectory(boolean isData) {
        File path = Environment.getExternalStorageDirectory();
        File result = new File(path.getAbsolutePath() + "/ssa/" + (isData ? "data/" : "mp3/"));
        // mkdirs also creates missing parents; its result is ignored and the path is returned
        // either way.
        if(!result.exists()) result.mkdirs(); 
        return result.getAbsolutePath();
    }
    
    public static String getPrivateDirectory(Context context, boolean isData) {
        File path = context.getFilesDir();
        File result = new File(path.getAbsolutePath() + (isData ? "/data/" : "/mp3/"));
        if(!result.exists()) result.mkdirs(); 
        return result.getAbsolutePath();
    }
}
