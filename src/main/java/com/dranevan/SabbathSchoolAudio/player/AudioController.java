/*
 * Binder handed to bound clients, exposing read-only playback details (year, quarter, lesson, day,
 * title, subtitle, position, duration, status) plus seeking. It also holds one optional listener
 * that the implementing service calls on each state change.
 */
package com.dranevan.SabbathSchoolAudio.player;

import android.os.Binder;

public abstract class AudioController extends Binder {
    public abstract int getCurrentYear();

    public abstract int getCurrentQuarterNumber();

    public abstract int getCurrentLessonNumber();

    public abstract int getCurrentDayNumber();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public abstract int playerStatus();

    public abstract int getCurrentPosition();

    public abstract void seekTo(int position);

    public abstract int getDuration();

    /**
     * Single slot: setting a new listener replaces the old one, and null clears it.
     */
    AudioControllerStateChangedListener listener = null;

    public static interface AudioControllerStateChangedListener {
        public void updated(AudioController controller);
    }

    public void setAudioControllerStateChangedListener(AudioControllerStateChangedListener listener) {
        this.listener = listener;
    }

    public AudioControllerStateChangedListener getAudioControllerStateChangedListener() {
        return listener;
    }
}
