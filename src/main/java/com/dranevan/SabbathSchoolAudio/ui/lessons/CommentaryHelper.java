/*
 * Connects a quarter's lesson and commentary entries to playback and to download state.
 * playAudioFile sends AudioService an intent holding the entry's year, quarter, lesson and day,
 * plus the local mp3 path from getPath when the DownloadService reports the file as downloaded.
 * populateHeader and populateFooter fill the introduction and summary rows and refresh their
 * download state. The DownloadService may be null at construction and be set later through
 * setDownloadService.
 */
package com.dranevan.SabbathSchoolAudio.ui.lessons;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.data.Quarter;
import com.dranevan.SabbathSchoolAudio.player.AudioService;
import com.dranevan.SabbathSchoolAudio.ui.LessonAndCommentaryListItemView;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;
import com.dranevan.downloader.DownloadService;
import com.dranevan.downloader.Path;

public class CommentaryHelper {

    final Quarter quarter;
    final LessonTextCreator creator;
    DownloadService downloadService;

    public CommentaryHelper(DownloadService downloadService, Quarter quarter, LessonTextCreator creator) {
        this.downloadService = downloadService;
        this.quarter = quarter;
        this.creator = creator;
    }

    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    /**
     * Every extra is sent even when the path is null. A day above 0 selects the lesson action, and
     * day 0 (introduction, commentary or summary) selects the commentary action.
     */
    public void playAudioFile(LessonIndex index, Context context) {
        // Start an audioplaying service
        Intent audioIntent = new Intent(context, AudioService.class);
        String mp3path = getPath(index, context);
        audioIntent.putExtra(AudioService.MP3_PATH_EXTRA, mp3path);

        audioIntent.putExtra(AudioService.MP3_QUARTER_EXTRA, index.getQuarter());
        audioIntent.putExtra(AudioService.MP3_YEAR_EXTRA, index.getYear());
        audioIntent.putExtra(AudioService.MP3_LESSON_NUMBER_EXTRA, index.getLesson());
        audioIntent.putExtra(AudioService.MP3_DAY_EXTRA, index.getLessonDay());

        if (index.getLessonDay() > 0)
            audioIntent.setAction(AudioService.MP3_PLAY_LESSON_INTENT);
        else
            audioIntent.setAction(AudioService.MP3_PLAY_COMMENTARY_INTENT);


        // From Android 8.0 the foreground call is needed to start the service. The service must
        // then call startForeground soon after, or the system stops it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            context.startService(audioIntent);
        else
            context.startForegroundService(audioIntent);
    }

    /**
     * Returns null when there is no service, no context, or no downloaded file. Path.getLocalPath
     * gets true for lesson days and false for day 0: day 3 gives true, a commentary gives false.
     * In both cases the file name is the entry id plus ".mp3".
     */
    public String getPath(LessonIndex index, Context context) {
        if (downloadService == null)
            return null;
        if (context == null)
            return null;
        String id = index.getId(context);
        if (downloadService.isDownloaded(id))
            return Path.getLocalPath(context, index.getLessonDay() != 0, id + ".mp3");
        return null;
    }

    public void populateFooter(LessonAndCommentaryListItemView summary) {

        summary.setTitle(creator.getSummaryViewTitle(quarter));
        summary.setSubtitle(creator.getSummaryViewSubtitle(quarter));
        // The summary is addressed as lesson 15, day 0, and the introduction below as lesson 0,
        // day 0, so both play as commentaries.
        summary.setLessonIndex(new LessonIndex(quarter.year, quarter.quarterNumber, 15, 0));
        // downloadService may still be null here.
        summary.update(downloadService);
    }

    public void populateHeader(LessonAndCommentaryListItemView intro) {

        intro.setTitle(creator.getIntroductionViewTitle(quarter));
        intro.setSubtitle(creator.getIntroductionViewSubtitle(quarter));
        intro.setLessonIndex(new LessonIndex(quarter.year, quarter.quarterNumber, 0, 0));
        intro.update(downloadService);
    }
}
