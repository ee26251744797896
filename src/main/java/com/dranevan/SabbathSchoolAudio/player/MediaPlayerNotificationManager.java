/*
 * Builds and posts the audio service's notification for each player state: a spinner while
 * loading, a card with pause or play plus stop while playing or paused, and an alert on errors.
 * onCreate must run first, because it binds the AudioService, the NotificationManager and the
 * LessonTextCreator that every other method uses. setSummaryData, setIntroductionData and setData
 * fill the shared title and subtitle. The builders read these when setPlayerState or
 * errorNotification posts, so set the data before the state change that should show it. Posting
 * also puts the service in the foreground, and the stopped state removes both.
 */
package com.dranevan.SabbathSchoolAudio.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dranevan.SabbathSchoolAudio.ActivityWeeks;
import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.data.LessonDay;
import com.dranevan.SabbathSchoolAudio.data.Quarter;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;

public class MediaPlayerNotificationManager {

	/**
	 * Set by onCreate and cleared by onDestroy. The builders and the foreground calls all go
	 * through it, so nothing may post after onDestroy.
	 */
	protected AudioService context;

	NotificationManager manager = null;
	LessonTextCreator textCreator;
	/**
	 * Zero-based lesson index, put into the open-lesson intent as the "group" extra. Only
	 * setData(LessonDay) changes it, so summary or introduction data keep the previous lesson's
	 * value.
	 */
	int group = 0;

	CharSequence title;
	CharSequence subtitle;

	/**
	 * PLAYER_SERVICE and PLAYER_ID are both 10, so manager.notify and startForeground post into
	 * the same notification slot instead of showing two cards.
	 */
	final int PLAYER_SERVICE = 10;
	static final int PLAYER_ID = 10;
	static final int ERROR_ID = 11;

	/**
	 * Last state passed to setPlayerState; buildNotification14 reads it to choose the pause or
	 * play action.
	 */
	int state = MediaPlayerWrapper.STATE_STOPPED;

	public MediaPlayerNotificationManager() {

	}

	public void onCreate(AudioService context) {
		this.context = context;
		manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		textCreator = new LessonTextCreator(context);
	}

	public void refreshLanguage(Context context){
		textCreator = new LessonTextCreator(context);
	}

	public void onDestroy() {
		context = null;
		// Removes the player notification after context is cleared, so this step uses only the
		// manager.
		manager.cancel(PLAYER_ID);
	}

	public void setPlayerState(int state) {
		this.state = state;

		// Only LOADING, PLAYING, PAUSED and STOPPED change the notification; other wrapper states
		// are stored but post nothing.
		switch (state) {
		case MediaPlayerWrapper.STATE_LOADING:
			updateProgressNotification();
			break;
		case MediaPlayerWrapper.STATE_PLAYING:
		case MediaPlayerWrapper.STATE_PAUSED:
			updatePlayerNotification();
			break;
		case MediaPlayerWrapper.STATE_STOPPED:
			manager.cancel(PLAYER_ID);
			// true also removes the foreground notification while leaving foreground mode.
			context.stopForeground(true);
			break;
		default:
			break;
		}

	}

	public void setSummaryData(Quarter quarter){
		title = textCreator.getSummaryNotificationTitle(quarter);
		subtitle = textCreator.getSummaryNotificationSubtitle(quarter);
	}

	public void setIntroductionData(Quarter quarter){
		title = textCreator.getIntroductionNotificationTitle(quarter);
		subtitle = textCreator.getIntroductionNotificationSubtitle(quarter);
	}

	public void setData(LessonDay day) {
		// Lesson numbers start at 1 and groups at 0, so lesson 3 gives group 2.
		group = day.lessonNumber - 1;
		subtitle = textCreator.getNotificationSubtitle(day);
		title = textCreator.getNotificationTitle(day);
	}

	public void setData(String title) {
		// A bare title has no lesson data, so the subtitle is a fixed word.
		this.subtitle = "lesson";
		this.title = title;
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getSubtitle() {
		return subtitle;
	}

	private void updatePlayerNotification() {
		Notification notification = buildNotification14();

		manager.notify(PLAYER_ID, notification);

		// start service in foreground
		Log.d("service", "start foreground play: " + AudioService.instance);
		context.startForeground(PLAYER_SERVICE, notification);
	}

	void updateProgressNotification() {
		Notification notification = buildProgressNotification14();

		manager.notify(PLAYER_ID, notification);
		Log.d("service", "start foreground progress: " + AudioService.instance);
		context.startForeground(PLAYER_SERVICE, notification);
	}

	protected void errorNotification(int errorCause) {
		Notification notification = buildErrorNotification14(errorCause);

		// The error goes under its own id 11, so a later cancel of the player id does not remove
		// it.
		manager.notify(ERROR_ID, notification);

		Log.d("service", "start foreground error: " + AudioService.instance);
		// The error notification becomes the foreground one under id 10. stopForeground(false)
		// then leaves it showing while the service leaves foreground, and stopSelf ends the
		// service.
		context.startForeground(PLAYER_SERVICE, notification);

		Log.d("service", "stop foreground: " + AudioService.instance);
		context.stopForeground(false);

		context.stopSelf();
	}


	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Notification buildErrorNotification14(int resId) {
		// Resolves the string resource and hands the text to the String overload.
		return buildErrorNotification14(context.getResources().getString(resId));
	}

	/**
	 * On Android O and later, registers channel ssa_02 at high importance with sound, vibration
	 * and badge off. It runs on every build, and the platform accepts an existing id. The id is
	 * returned on all versions because NotificationCompat ignores it below O.
	 */
	private String createNotificationChannel(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("ssa_02", "ssa-notification", NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			notificationChannel.setDescription("Sabbath School audio notification");
			notificationChannel.enableVibration(false);
			notificationChannel.setSound(null, null);
			notificationChannel.setShowBadge(false);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		return "ssa_02";
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Notification buildErrorNotification14(String errorString) {
		// main Intent
		Intent main = new Intent(context, ActivityWeeks.class);
		// Request code 0 with the same ActivityWeeks target matches the open-lesson PendingIntent.
		// FLAG_UPDATE_CURRENT therefore swaps in this intent's extras, which here are none.
		PendingIntent pendingMain = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Builder(context, createNotificationChannel()).setContentText(errorString).setContentTitle(subtitle)
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setContentIntent(pendingMain).build();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Notification buildProgressNotification14() {
		// main Intent
		Intent main = new Intent(context, ActivityWeeks.class);
		PendingIntent pendingMain = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

		// setProgress(0, 0, true) shows an indeterminate bar while the track prepares.
		return new NotificationCompat.Builder(context, createNotificationChannel()).setContentTitle(title).setContentText(subtitle)
				.setProgress(0, 0, true).setContentIntent(pendingMain)
				.setSmallIcon(android.R.drawable.ic_popup_sync)
				.build();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Notification buildNotification14() {
		// control pause Intent
		Intent intentPause = new Intent(context, AudioService.class);
		intentPause.setAction(AudioService.MP3_PAUSE_INTENT);
		// Pause and resume share request code 0 but differ in action, so they stay separate
		// PendingIntents.
		PendingIntent pausePlayingIntent = PendingIntent.getService(context, 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);

		// control resume Intent
		Intent resumeIntent = new Intent(context, AudioService.class);
		resumeIntent.setAction(AudioService.MP3_RESUME_INTENT);
		PendingIntent resumePlayingIntent = PendingIntent.getService(context, 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// control stop Intent
		Intent stopIntent = new Intent(context, AudioService.class);
		stopIntent.setAction(AudioService.MP3_STOP_INTENT);
		// FLAG_CANCEL_CURRENT drops any earlier stop PendingIntent and issues a new one.
		PendingIntent stopPlayingIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent groups_intent = new Intent(context, ActivityWeeks.class);
		groups_intent.putExtra("group", group);

		PendingIntent open_lesson_intent = PendingIntent.getActivity(context, 0, groups_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Create notification builder
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createNotificationChannel()).setContentTitle(title).setContentText(subtitle)
				.setContentIntent(open_lesson_intent)

				.setSmallIcon(R.drawable.ic_launcher_bw);

		// One of pause or play is offered, picked from the stored state; PAUSED shows play.
		if (state == MediaPlayerWrapper.STATE_PLAYING) {
			builder.addAction(android.R.drawable.ic_media_pause, context.getString(R.string.pause), pausePlayingIntent);
		} else {
			builder.addAction(android.R.drawable.ic_media_play, context.getString(R.string.play), resumePlayingIntent);
		}

		builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.stop), stopPlayingIntent);
		// Swiping the card away sends the same stop action as the button.
		builder.setDeleteIntent(stopPlayingIntent);
		return builder.build();

	}

}
