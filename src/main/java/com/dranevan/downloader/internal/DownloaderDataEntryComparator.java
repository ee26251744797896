/*
 * Orders entries with public ones before private ones, then by ascending id string. For example, a
 * private entry with id "a" sorts after a public entry with id "z".
 */
package com.dranevan.downloader.internal;

import com.dranevan.downloader.DownloaderDataEntry;

import java.util.Comparator;

public class DownloaderDataEntryComparator implements Comparator<DownloaderDataEntry> {
    @Override
    public int compare(DownloaderDataEntry left, DownloaderDataEntry right) {
        int result = compare(left.isPublic(), right.isPublic());
        if (result != 0) {
            return result;
        } else {
            return left.getId().compareTo(right.getId());
        }
    }

    // public entries sort before private ones
    private int compare(boolean left, boolean right) {
        if (left && !right)
            return -1;
        else if (right && !left)
            return 1;
        else
            return 0;
    }
}
