/*
 * Entries are Serializable so they can travel as Intent extras and Bundle values, and the
 * downloader matches them by getId.
 */
package com.dranevan.downloader;

import java.io.Serializable;

public interface DownloaderDataEntry extends Serializable {
	public boolean equals(DownloaderDataEntry entry);

	public String getFilename();

	public String getUrl();

	public String getId();

	public String jsonData();

	public boolean isPublic();
}
