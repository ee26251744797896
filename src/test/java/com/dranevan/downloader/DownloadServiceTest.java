/*
 * Robolectric tests of the download service. They follow an entry from queued to downloading,
 * downloaded and deleted while a follower mirrors each step, and they cover failed downloads,
 * unusable storage, cleanup of files on disk at start, and entry ordering and equality. serve()
 * starts a local AudioServer; the test treats the path "/slow" as held until server.release is
 * counted down, which keeps an entry in the downloading state long enough to observe it. Entries
 * are built from JSON with Gson so each test sets url, visibility, id and filename directly.
 * state() reduces queued, downloading and downloaded to a single "a/b/c" string.
 */
package com.dranevan.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.dranevan.SabbathSchoolAudio.AudioServer;
import com.dranevan.SabbathSchoolAudio.Host;
import com.dranevan.downloader.internal.DataEntry;
import com.dranevan.downloader.internal.DownloaderDataEntryComparator;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private AudioServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** An entry goes queued, downloading, downloaded (mp3 and .dat), then deleted; the follower mirrors each step for its listener. */
    @Test
    public void downloadStepsAreMirroredByFollower() throws Exception {
        serve();
        Host host = new Host();
        DownloadService service = host.downloads;
        DownloadServiceDataFollower follower = new DownloadServiceDataFollower();
        // The follower's callbacks may arrive off the test thread while runUntil polls this list,
        // so a copy-on-write list keeps those reads consistent.
        List<String> calls = new CopyOnWriteArrayList<>();
        follower.setDownloadServiceFollowerListener(new DownloadServiceDataFollower.DownloadServiceFollowerListener() {
            public void onDownloadedUpdated(DownloadServiceDataFollower f) { calls.add("downloaded"); }
            public void onCurrentUpdated(DownloadServiceDataFollower f) { calls.add("current"); }
            public void onQueueUpdated(DownloadServiceDataFollower f) { calls.add("queue"); }
        });
        service.setDownloadServiceListener(follower);
        // Queueing takes effect at once: the entry is queued and not current, and the follower has
        // been told once ("queue").
        service.queueEntry(entry(true, "a", "/slow"));
        assertEquals("true/false/false", state(service, "a"));
        assertEquals(Arrays.asList("a"), ids(follower.getQueued()));
        assertNull(follower.getCurrent());
        assertEquals(Arrays.asList("queue"), calls);

        // Waits for the second callback, the move of "a" from the queue to current.
        assertTrue(host.runUntil(() -> calls.size() > 1));
        assertEquals("false/true/false", state(service, "a"));
        assertEquals("a", follower.getCurrent().getId());
        assertTrue(follower.getQueued().isEmpty());
        assertEquals(Arrays.asList("queue", "current"), calls.subList(0, 2));

        // Lets the held /slow response finish. The last two calls must then be "downloaded"
        // followed by "current", so the current entry is cleared only after the downloaded list
        // has been updated.
        server.release.countDown();
        assertTrue(host.runUntil(() -> calls.size() > 3 && calls.subList(calls.size() - 2, calls.size()).equals(Arrays.asList("downloaded", "current"))));
        assertEquals("false/false/true", state(service, "a"));
        assertEquals(Arrays.asList("a"), ids(follower.getDownloaded()));
        assertNull(follower.getCurrent());
        // The boolean picks the directory: false gives the media file and true the .dat file that
        // sits beside it.
        File mp3 = new File(Path.getPublicDirectory(false), "a.mp3"), dat = new File(Path.getPublicDirectory(true), "a.mp3.dat");
        assertEquals(4096, mp3.length());
        // The .dat file holds the entry as JSON, and it reads back with the same id.
        assertEquals("a", new Gson().fromJson(new FileReader(dat), DataEntry.class).getId());

        // Deleting takes effect at once: every flag is false, both files are gone, and the last
        // callback is "downloaded".
        service.delete("a");
        assertEquals("false/false/false", state(service, "a"));
        assertTrue(follower.getDownloaded().isEmpty());
        assertEquals("downloaded", calls.get(calls.size() - 1));
        assertFalse(mp3.exists() || dat.exists());
    }

    /** A download that fails (HTTP 404, then server down) is not listed, leaves no files and is no longer downloading. */
    @Test
    public void failedDownloadIsNotListed() throws Exception {
        serve();
        Host host = new Host();
        DownloadService service = host.downloads;
        // "missing" is requested while the server is up, for a path it does not serve (HTTP 404).
        // "down" is requested after the server is stopped.
        for (String id : new String[] {"missing", "down"}) {
            if (id.equals("down")) {
                server.stop();
            }
            service.queueEntry(entry(true, id, "/" + id));
            // Each queueEntry starts the service with a new start id, so the first failure should
            // end with stopSelf(1) and the second with stopSelf(2).
            int started = id.equals("down") ? 2 : 1;
            assertTrue(host.runUntil(() -> shadowOf(service).getStopSelfId() == started));
            // The id is the assertion message, so a failure names the case.
            assertEquals(id, "false/false/false", state(service, id));
            assertFalse(new File(Path.getPublicDirectory(false), id + ".mp3").exists());
            assertFalse(new File(Path.getPublicDirectory(true), id + ".mp3.dat").exists());
        }
    }

    /** While storage cannot be used, canDownload is false and queueEntry drops the request. */
    @Test
    public void unusableStorageDropsRequests() throws Exception {
        // Puts a plain file named "ssa" in external storage before the service starts. The test
        // then expects canDownload to become false.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ssa").createNewFile());
        Host host = new Host();
        // canDownload is only expected to turn false after some work has run, so the test polls
        // rather than checking at once.
        assertTrue(host.runUntil(() -> !host.downloads.canDownload()));
        host.downloads.queueEntry(entry(true, "a", "/a"));
        assertFalse(host.downloads.isQueued("a"));
        // A dropped request starts no service at all.
        assertNull(host.shadowApp.getNextStartedService());
    }

    /** Path.cleanPath: a restarted service lists the pairs on disk, drops data files older than 10 days, unpaired public files and unreadable data. */
    @Test
    public void restartListsDiskAndCleansOldAndBrokenFiles() throws Exception {
        List<File> kept = new ArrayList<>(), gone = new ArrayList<>();
        // Data file 9 days old: under the 10-day limit, so the pair is kept.
        kept.addAll(seed(true, "recent", true, true, 9));
        kept.addAll(seed(false, "private", true, true, 0));
        // Data file 11 days old: the data file and its mp3 both go.
        gone.addAll(seed(true, "old", true, true, 11));
        gone.addAll(seed(false, "oldPrivate", false, true, 11));
        // An mp3 with no data file is removed. A data file with no mp3 (next line) is removed as
        // well.
        gone.addAll(seed(true, "noDat", true, false, 0));
        gone.addAll(seed(true, "noMp3", false, true, 0));
        // Truncated JSON that cannot be read as an entry, placed in the private data directory.
        File broken = new File(Path.getPrivateDirectory(RuntimeEnvironment.getApplication(), true), "broken.mp3.dat");
        try (FileWriter w = new FileWriter(broken)) { w.write("{\"id\":"); }
        gone.add(broken);
        Host host = new Host();
        DownloadService service = host.downloads;
        // The result of runUntil is not asserted here; the checks below catch a timeout.
        host.runUntil(() -> service.isDownloaded("recent") && service.isDownloaded("private") && gone.stream().noneMatch(File::exists));
        for (File f : kept) {
            assertTrue(f.getName(), f.exists());
        }
        for (File f : gone) {
            assertFalse(f.getName(), f.exists());
        }
        assertEquals("true/true", service.isDownloaded("recent") + "/" + service.isDownloaded("private"));
        for (String id : new String[] {"old", "oldPrivate", "noMp3"}) {
            assertFalse(id, service.isDownloaded(id));
        }
    }

    /** Entries order public before private, then by id; an entry equals another of the same visibility and filename. */
    @Test
    public void entryOrderAndEquality() {
        DataEntry publicB = entry(true, "b", "/1"), publicA = entry(true, "a", "/2"), privateA = entry(false, "a", "/3"), private0 = entry(false, "0", "/4");
        List<DownloaderDataEntry> sorted = new ArrayList<>(Arrays.asList(privateA, publicB, private0, publicA));
        sorted.sort(new DownloaderDataEntryComparator());
        // Public entries come before private ones, then entries sort by id, so "0" comes before
        // "a".
        assertEquals(Arrays.asList(publicA, publicB, private0, privateA), sorted);

        DataEntry sample = new DataEntry(1, 2, 3, 4);
        // Equal even though the URL differs, so the URL plays no part in equality. DataEntry(1, 2,
        // 3, 4) must be a public entry with filename "1-2-3-4.mp3".
        assertTrue(sample.equals(entry(true, "1-2-3-4", "/other")));
        // Id "x" still matches, so the id is ignored and the filename decides.
        assertTrue(sample.equals(new Gson().fromJson("{\"pub\":true,\"id\":\"x\",\"filename\":\"1-2-3-4.mp3\"}", DataEntry.class)));
        // The same filename with a different visibility is not equal.
        assertFalse(sample.equals(entry(false, "1-2-3-4", "/other")));
        assertFalse(sample.equals(entry(true, "1-2-3-5", "/other")));
    }

    private void serve() throws Exception {
        // The predicate marks which paths the server holds; only "/slow" is held.
        server = new AudioServer(path -> path.equals("/slow"));
    }

    private static DataEntry entry(boolean pub, String id, String path) {
        // The URL points at the local server port, the filename is id plus ".mp3", and data is an
        // empty JSON object.
        String json = String.format("{\"url\":\"http://127.0.0.1:18080%s\",\"pub\":%b,\"id\":\"%s\",\"filename\":\"%s.mp3\",\"data\":\"{}\"}", path, pub, id, id);
        return new Gson().fromJson(json, DataEntry.class);
    }

    private static String state(DownloadService service, String id) {
        return service.isQueued(id) + "/" + service.isDownloading(id) + "/" + service.isDownloaded(id);
    }

    private static List<String> ids(List<DownloaderDataEntry> entries) {
        List<String> ids = new ArrayList<>();
        entries.forEach(e -> ids.add(e.getId()));
        return ids;
    }

    /**
     * Writes the requested files to the paths the service itself uses and back-dates the data file
     * by the given number of days. It returns only the files it actually wrote.
     */
    private static List<File> seed(boolean pub, String id, boolean mp3, boolean dat, int days) throws IOException {
        DataEntry entry = entry(pub, id, "/" + id);
        File media = new File(Path.getLocalPath(RuntimeEnvironment.getApplication(), entry));
        File data = new File(Path.getDataPath(RuntimeEnvironment.getApplication(), entry));
        List<File> files = new ArrayList<>();
        if (mp3) {
            try (FileWriter w = new FileWriter(media)) { w.write("mp3"); }
            files.add(media);
        }
        if (dat) {
            try (FileWriter w = new FileWriter(data)) { w.write(new Gson().toJson(entry)); }
            // One day is 86,400,000 ms, so 11 days is 950,400,000 ms. The long literal matters
            // because from 25 days on the product no longer fits in an int.
            assertTrue(data.setLastModified(System.currentTimeMillis() - days * 86400000L));
            files.add(data);
        }
        return files;
    }
}
