/*
 * Wraps a MediaPlayer that each play call creates or resets and that stop, completion or error
 * release, and reports an integer state to one MediaPlayerWrapperListener. play prepares
 * asynchronously and moves to LOADING, then onPrepared starts playback and moves to PLAYING.
 * pause, resume, seekTo and the position queries act only while a player exists and is past
 * loading. onCreate must supply the Context before play, because play passes it to setWakeMode.
 * Most player access is synchronized on the wrapper.
 */
package com.dranevan.SabbathSchoolAudio.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayerWrapper implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	public static final int STATE_LOADING = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_STOPPED = 3;
	public static final int STATE_INITIALIZED = 4;
	public static final int STATE_PREPARED = 5;
	public static final int STATE_COMPLETED = 6;
	public static final int STATE_IDLE = 7;
	public static final int STATE_ERROR = 8;

	/**
	 * Null whenever no track is loaded; getState treats null as STOPPED whatever the state field
	 * holds.
	 */
	MediaPlayer player = null;
	/**
	 * Checked by onPrepared: when set, the prepared track is dropped and nextUrl is played
	 * instead.
	 */
	String nextUrl = null;
	Context context = null;
	private int state = STATE_STOPPED;
	private MediaPlayerWrapperListener mediaPlayerWrapperListener = null;
	private String tag;

	public MediaPlayerWrapper(){

	}

	public void onCreate(Context context) {
		this.context = context;
		
	}

	public void onDestroy() {		
		// release mediaplayer
		if (player != null) {
			player.release();
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public synchronized void play(String url) {
		// The first play creates the player; later plays reset it to idle so that a new data
		// source can be set.
		if (player == null) {
			player = new MediaPlayer();
		} else {
			player.reset();
		}

		// PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off.
		player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			// A leading slash marks a local file path, which is opened and passed by descriptor;
			// anything else goes to setDataSource as a URL.
			if (url.startsWith("/")) {
				FileInputStream is = new FileInputStream(url);
				try {
					player.setDataSource(is.getFD());
				} finally {
					// The player keeps its own copy of the descriptor.
					is.close();
				}
			} else {
				player.setDataSource(url);
			}
		} catch (IOException e) {
			if (mediaPlayerWrapperListener != null)
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mediaPlayerWrapperListener.onError(this, MediaPlayer.MEDIA_ERROR_IO);
				} else {
					mediaPlayerWrapperListener.onError(this, MediaPlayer.MEDIA_ERROR_IO);
				}
			player.release();
			player = null;
			setState(STATE_STOPPED);
			return;
		}

		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);

		// LOADING is reported before prepareAsync, so the listener can show progress while
		// onPrepared is pending.
		setState(STATE_LOADING);	

		try {
			player.prepareAsync();
		} catch (Exception e) {
			if (mediaPlayerWrapperListener != null)
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mediaPlayerWrapperListener.onError(this, MediaPlayer.MEDIA_ERROR_IO);
				}else{
					mediaPlayerWrapperListener.onError(this, MediaPlayer.MEDIA_ERROR_IO);
				}
			player.release();
			player = null;
			setState(STATE_STOPPED);
			return;
		}
	}

	public synchronized void pause() {
		if (player == null) {			
			return;
		}

		// A player that is loading or already paused is left alone, with no state change.
		if (player.isPlaying()) {
			player.pause();			
			setState(STATE_PAUSED);
		}
	}

	public synchronized void resume() {

		// Only a paused player restarts. STOPPED reports MEDIA_ERROR_UNKNOWN, and LOADING is ignored.
		switch (getState()) {
		case STATE_PAUSED:
			player.start();
			setState(STATE_PLAYING);
			break;
		case STATE_STOPPED:
			if (mediaPlayerWrapperListener != null)
				mediaPlayerWrapperListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN);
			break;
		default:
			break;
		}
	}

	public synchronized void stop() {
		try {
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
			}
		} catch (Exception e) {
			Log.i("player_dev", "Failed to release player", e);
		} finally {
			player = null;
			setState(STATE_STOPPED);
		}
	}

	public synchronized int getDuration() {

		// -1 means no duration; with no player or an unprepared one, MediaPlayer is not asked.
		if ((getState() == STATE_STOPPED) || (getState() == STATE_LOADING)) {
			return -1;
		} else {
			return player.getDuration();
		}
	}

	public synchronized void seekTo(int position) {
		if ((getState() == STATE_STOPPED) || (getState() == STATE_LOADING)) {			
			return;
		} else {
			player.seekTo(position);
		}
	}

	public synchronized int getCurrentPosition() {
		if ((getState() == STATE_STOPPED) || (getState() == STATE_LOADING)) {			
			return -1;
		} else {
			return player.getCurrentPosition();
		}
	}

	public synchronized int getState() {
		if (player == null) {
			return STATE_STOPPED;
		}
		return state;
	}

	/**
	 * The field is written under the lock and then the listener is told. When this is called from
	 * a synchronized method, the listener still runs inside that monitor.
	 */
	public void setState(int state) {
		synchronized (this) {
			this.state = state;
		}
		if (mediaPlayerWrapperListener != null) {
			mediaPlayerWrapperListener.onNewState(this,state);
		}
	}

	/**
	 * Returning true keeps MediaPlayer from also calling onCompletion for this failure.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized(this) {
			// Discarding the player makes getState report STOPPED from here on without a setState
			// call, so a later resume reports MEDIA_ERROR_UNKNOWN.
			player.release();
			player = null;
		}
		Log.i("audio_app", String.format("media player error, what: %d, extra: %d", what, extra));

		if(mediaPlayerWrapperListener != null){
			mediaPlayerWrapperListener.onError(this,what);
		}

		return true;  // error handled here
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished track is released like a stopped one, so the listener sees STOPPED rather
		// than COMPLETED.
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		synchronized(this) {
			if (nextUrl != null) {
				play(nextUrl);
				return;
			}

			// A stop or error can null the player before this callback runs.
			if (player == null) {
				// no MediaPlayer to start
				return;
			}

			player.start();
			setState(STATE_PLAYING);
		}
	}

	public MediaPlayerWrapperListener getMediaPlayerWrapperListener() {
		return mediaPlayerWrapperListener;
	}

	public void setMediaPlayerWrapperListener(MediaPlayerWrapperListener mediaPlayerWrapperListener) {
		this.mediaPlayerWrapperListener = mediaPlayerWrapperListener;
	}

	public void setTag(String tag){
		this.tag = tag;
	}

	public String getTag(){
		return  tag;
	}

	public interface MediaPlayerWrapperListener {
		void onError(MediaPlayerWrapper mediaPlayerWrapper, int what);
		void onNewState(MediaPlayerWrapper mediaPlayerWrapper, int state);
	}
}
