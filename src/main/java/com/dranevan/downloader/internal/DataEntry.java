/*
 * Holds one download record with its URL, public flag, id, filename and a JSON data string. Gson
 * fills the fields by name when reading .dat files, and instances can also be copied from any
 * DownloaderDataEntry or made up for tests. Matching uses the public flag and filename, and
 * natural ordering compares filenames.
 */
package com.dranevan.downloader.internal;

import com.dranevan.downloader.DownloaderDataEntry;

public class DataEntry implements DownloaderDataEntry, Comparable<Object> {
    String url;
    boolean pub;
    String id;
    String filename;
    String data;

    public DataEntry() {
    }

    /**
     * For (1,2,3,4) this gives id "1-2-3-4", filename "1-2-3-4.mp3" and data whose title is
     * "1,2,3,4".
     */
    public DataEntry(int t, int s, int m, int i) // create a fake one for test
    {
        url = "blah.mp3";
        pub = true;
        id = String.format("%d-%d-%d-%d", t, s, m, i);
        filename = id + ".mp3";
        data = String.format("{\"title\":\"%d,%d,%d,%d\",\"subtitle\":\"test item\"}", t, s, m, i);

    }

    public DataEntry(DownloaderDataEntry copy) {
        this.url = copy.getUrl();
        this.pub = copy.isPublic();
        this.filename = copy.getFilename();
        this.data = copy.jsonData();
        this.id = copy.getId();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isPublic() {
        return pub;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String jsonData() {
        return data;
    }

    @Override
    public boolean equals(DownloaderDataEntry other) {
        // url, id and data are ignored, so two records for the same public or private filename
        // match.
        return this.isPublic() == other.isPublic() && other.getFilename().equals(this.getFilename());
    }

    @Override
    public int compareTo(Object us) {
        DownloaderDataEntry other = (DownloaderDataEntry) us;
        if (other == null)
            return -1; // consider undefined = 0 = less = first

        // Operands are reversed, giving descending filename order: with this "a" and other "b",
        // "b".compareTo("a") is positive, so "a" sorts after "b".
        return other.getFilename().compareTo(getFilename());
    }
}
