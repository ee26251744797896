/*
 * Plays lesson and commentary audio for a selected year, quarter, lesson and day. Play, pause,
 * resume and stop commands arrive both as start intents and as local broadcasts, and all are
 * routed through processIntent under one lock. A play request copies its extras into the service
 * fields and loads the matching Quarter. Unless a path extra is given, it picks an audio URL from
 * string resource templates, then fills the notification and hands the path to MediaPlayerWrapper.
 * Player callbacks return through onNewState and onError, which update the notification, broadcast
 * MP3_STATUS_INTENT and notify the listener on the AudioController that onBind returns.
 */
package com.dranevan.SabbathSchoolAudio.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.SabbathSchoolAudioApplication;
import com.dranevan.SabbathSchoolAudio.data.Constants;
import com.dranevan.SabbathSchoolAudio.data.Date;
import com.dranevan.SabbathSchoolAudio.data.LessonDay;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.data.Quarter;
import com.dranevan.SabbathSchoolAudio.data.QuarterAttributes;
import com.dranevan.SabbathSchoolAudio.ui.LanguageDependent;
import com.dranevan.SabbathSchoolAudio.ui.LanguageManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

public
class AudioService extends Service
		implements MediaPlayerWrapper.MediaPlayerWrapperListener{


	public static final String MP3_PATH_EXTRA = "ssa.mp3_path_extra";

	public static final String MP3_DATE_EXTRA = "ssa.mp3_date_extra";

	public static final String MP3_TITLE_EXTRA = "ssa.mp3_title_exra";
	public static final String MP3_SUBTITLE_EXTRA = "ssa.mp3_subtitle_exra";

	public static final String MP3_STATUS_INTENT = "ssa.mp3_status";
	public static final String MP3_STATUS_EXTRA = "ssa.mp3_status_extra";

	public static final String MP3_STOP_INTENT = "ssa.mp3_stop";
	public static final String MP3_PAUSE_INTENT = "ssa.mp3_pause";
	public static final String MP3_RESUME_INTENT = "ssa.mp3_resume";
	public static final String MP3_PLAY_LESSON_INTENT = "ssa.mp3_play_lesson";
	public static final String MP3_PLAY_COMMENTARY_INTENT = "ssa.mp3_play_commentary";
	public static final String MP3_YEAR_EXTRA = "year";
	public static final String MP3_QUARTER_EXTRA = "quarter";
	public static final String MP3_DAY_EXTRA = "day";
	public static final String MP3_LESSON_NUMBER_EXTRA = "lesson";

	/**
	 * Current selection; each play request overwrites these through getIntentData, and the
	 * controller and status broadcasts read them back.
	 */
	private int year = Constants.CURRENT_YEAR;
	private int quarterNumber = Constants.CURRENT_QUARTER;
	private int lessonNumber = 0;
	private int dayNumber = 0;
	private String date = null;
	private String path = null;

	/**
	 * Lock held while an action runs, so a start intent and a broadcast cannot act on the player
	 * at once.
	 */
	private final Object sync = new Object();
	boolean registered = false;

	MediaPlayerWrapper player = new MediaPlayerWrapper();

	MediaPlayerNotificationManager notificationManager = new MediaPlayerNotificationManager();


	/**
	 * Player states passed to onNewState, stored in status and sent as MP3_STATUS_EXTRA.
	 */
	public static final int STATUS_LOADING = 0;
	public static final int STATUS_PLAYING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_STOPPED = 3;

	LanguageDependent languageDependent = new LanguageDependent();

	/**
	 * Counts onCreate calls over the process lifetime; only used in log messages.
	 */
	public static int instance = 0;
	@Override
	public void onCreate() {
		instance++;
		Log.d("service", "onCreate: " + instance);
		super.onCreate();
		player.onCreate(this);
		// Registers this service so onError and onNewState receive the player's callbacks.
		player.setMediaPlayerWrapperListener(this);
		notificationManager.onCreate(this);
		languageDependent.checkUpdateLanguage(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Receiver registration happens once per service instance. MP3_PLAY_COMMENTARY_INTENT is
		// not registered here, so commentary can only be requested as a start intent.
		if (!registered || receiver == null) {
			receiver = new PlayerReceiver();
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
			registerIntent(manager, MP3_PLAY_LESSON_INTENT);
			registerIntent(manager, MP3_PAUSE_INTENT);
			registerIntent(manager, MP3_RESUME_INTENT);
			registerIntent(manager, MP3_STOP_INTENT);
			registered = true;
		}
		// With START_STICKY the system may restart the service with a null intent, which this
		// check skips along with intents whose action is missing or empty.
		if (intent != null && intent.getAction() != null && !intent.getAction().equals(""))
			processIntent(intent);
		return START_STICKY;
	}

	protected void processIntent(Intent intent) {
		// The locale is applied from the intent before any action; when the language changed,
		// refreshLanguage rebuilds the cached quarter and notification text.
		LanguageManager.loadLanguage(getApplicationContext());
		LanguageManager.setLanguageLocale(getApplicationContext(), intent);
		if (languageDependent.checkUpdateLanguage(getApplicationContext())) {
			refreshLanguage();
		}
		synchronized (sync) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(MP3_PLAY_COMMENTARY_INTENT)) {
				playCommentary(intent);
			}
			if (action.equals(MP3_PLAY_LESSON_INTENT)) {
				playLesson(intent);
			}
			if (action.equals(MP3_PAUSE_INTENT)) {
				pause();
			}
			if (action.equals(MP3_STOP_INTENT)) {
				stop();
				Log.d("service", "stop foreground: " + instance);
				// Passing false leaves the foreground state without removing the notification.
				stopForeground(false);
				return;
			}
			if (action.equals(MP3_RESUME_INTENT)) {
				resume();
			}
		}
	}

	/**
	 * Reads the service fields directly, so values reflect the last play request rather than a
	 * snapshot.
	 */
	AudioController controller = new AudioController() {

		@Override
		public int getCurrentYear() {
			return year;
		}

		@Override
		public int getCurrentQuarterNumber() {
			return quarterNumber;
		}

		@Override
		public int getCurrentLessonNumber() {
			return lessonNumber;
		}

		@Override
		public int getCurrentDayNumber() {
			return dayNumber;
		}

		@Override
		public CharSequence getSubtitle() {
			return notificationManager.getSubtitle();
		}

		@Override
		public CharSequence getTitle() {
			return notificationManager.getTitle();
		}

		@Override
		public int getCurrentPosition() {
			if (player != null)
				return player.getCurrentPosition();
			return -1;
		}

		@Override
		public void seekTo(int position) {
			if (player != null)
				player.seekTo(position);
		}

		@Override
		public int playerStatus() {
			return status;
		}

		@Override
		public int getDuration() {
			if (player != null)
				return player.getDuration();
			return -1;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return controller;
	}

	public void getIntentData(Intent intent) {
		// Missing extras default to -1 (year to the current one); playLesson and playCommentary
		// treat -1 as invalid input.
		year = intent.getIntExtra(MP3_YEAR_EXTRA, Constants.CURRENT_YEAR);
		quarterNumber = intent.getIntExtra(MP3_QUARTER_EXTRA, -1);
		lessonNumber = intent.getIntExtra(MP3_LESSON_NUMBER_EXTRA, -1);
		dayNumber = intent.getIntExtra(MP3_DAY_EXTRA, -1);


		path = intent.getStringExtra(MP3_PATH_EXTRA);
		date = intent.getStringExtra(MP3_DATE_EXTRA);
		// Loads or reuses the cached quarter for the requested year and quarter, which hasLessons
		// and getLessonDay then read.
		getQuarter(year, quarterNumber);
	}

	private boolean hasLessons() {
		return getQuarter().hasLessons;
	}

	private void registerIntent(LocalBroadcastManager manager,
			String intentName) {
		IntentFilter filter = new IntentFilter(intentName);
		manager.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(receiver);
		receiver = null;
		registered = false;
		// Stop tracking runs before player.onDestroy, while the wrapper can still report the
		// position and tag.
		trackStop();
		player.onDestroy();
		notificationManager.onDestroy();
	}

	PlayerReceiver receiver;

	public class PlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			processIntent(intent);
		}
	}

	/**
	 * lessonNumber is 1-based while dayNumber indexes days directly: lesson 3, day 2 reads
	 * lessons.get(2).days.get(2). Returns null when no quarter is loaded or the lesson number
	 * exceeds the list size.
	 */
	private LessonDay getLessonDay() {
		Quarter quarter = getQuarter();
		if (quarter == null)
			return null;

		if (quarter.lessons.size() <= this.lessonNumber - 1)
			return null;
		return getQuarter().lessons.get(this.lessonNumber - 1).days.get(dayNumber);
	}

	private void playLesson(Intent intent) {
		getIntentData(intent);
		// A request carrying both a date and a path skips lesson lookup and plays the path as
		// given, tagged "l/" plus the date string.
		if (date != null && path != null) {
			notificationManager.setData(date);
			play(path, "l/"+date);
			return;
		}

		if (lessonNumber == -1 || dayNumber == -1) {
			notificationManager.errorNotification(R.string.invalid);
			return;

		} else if (!hasLessons() || lessonNumber == 0 ||
				dayNumber == 0 || lessonNumber == 15) {
			// introduction (0), summary (15) and day 0 only have commentary audio
			playCommentary(year, quarterNumber, lessonNumber);
			return;
		}
		// Kept for onError, which compares it with today's lesson to choose the error message.
		lastLessonNumber = lessonNumber;

		Log.i("dranevan", String.format("lesson: %d, day: %d", lessonNumber, dayNumber));

		LessonDay day = getLessonDay();
		if (day == null) {
			notificationManager.errorNotification(R.string.invalid);
			return;
		}

		LessonIndex index = new LessonIndex(
				year, quarterNumber, lessonNumber, dayNumber);

		if (day != null) {
			notificationManager.setData(day);
		}

		// A path extra overrides the URL built from the string templates.
		String path = intent.getStringExtra(MP3_PATH_EXTRA);

		if (path == null)
			path = getLessonUrl(index, day);
		Date d = day.date;

		// The analytics tag is built from the lesson day's date fields, e.g. 2020, 3, 14 gives
		// "l/2020-3-14".
		play(path, "l/"+String.format("%d-%d-%d", d.getYear(), d.getMonth(), d.getDay()));
	}

	private void playCommentary(Intent intent) {
		getIntentData(intent);
		// Only the lesson number is checked here; the day is not used for commentary.
		if (lessonNumber == -1) {
			notificationManager.errorNotification(R.string.invalid);
			return;
		}
		String path = intent.getStringExtra(MP3_PATH_EXTRA);
		if (path == null) {
			playCommentary(year, quarterNumber, lessonNumber);
		} else {
			playCommentary(path, year, quarterNumber, lessonNumber);
		}
	}

	private void playCommentary(String path, int year, int quarterNumber,
			int lessonNumber) {
		Quarter quarter = getQuarter(year, quarterNumber);
		// Lesson 0 fills the notification from the quarter's introduction, 15 from its summary,
		// and any other number from day 0 of that lesson (lesson 5 uses
		// lessons.get(4).days.get(0)).
		if (lessonNumber == 0) {
			notificationManager.setIntroductionData(quarter);
		} else
		if (lessonNumber == 15) {
			notificationManager.setSummaryData(quarter);
		} else {
			LessonDay day = quarter.lessons.get(lessonNumber - 1).days.get(0);
			notificationManager.setData(day);
		}
		// Commentary tags use the "c/" prefix, e.g. year 2020, quarter 1, lesson 5 gives
		// "c/2020-1-5".
		play(path, "c/"+year+"-"+quarterNumber+"-"+lessonNumber);
	}

	private void playCommentary(int year, int quarterNumber, int lessonNumber) {
		String path = getCommentaryUrl(year, quarterNumber, lessonNumber);
		playCommentary(path, year, quarterNumber, lessonNumber);
	}

	protected void play(String path, String tag) {
		// The play event goes out before playback starts; the tag is set afterwards and is what
		// trackStop later reports.
		trySendEvent("listen", "play", tag);
		Log.i("dranevan", "play: " + path);
		player.play(path);
		player.setTag(tag);
	}

	protected void resume() {
		player.resume();
		trySendEvent("AudioService", "resume", player.getTag());
	}

	protected void pause() {
		player.pause();
		trySendEvent("AudioService", "pause", player.getTag());
	}

	protected void stop() {
		// Tracking runs first so the position it records is taken before the player stops.
		trackStop();
		player.stop();
	}

	/**
	 * Analytics failures are only logged, so playback commands continue regardless of the tracker.
	 */
	private void trySendEvent(String category, String action, String label) {
		if (getApplication() == null)
			return;
		Tracker tracker = ((SabbathSchoolAudioApplication)getApplication()).getTracker();
		if (tracker == null)
			return;

		try {
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.build());
		} catch (Exception e) {
			Log.e("Tracker", "tracker failed");
		}
	}

	private void trySendTiming(String category, Long value, String action, String label) {
		if (GoogleAnalytics.getInstance(this) == null)
			return;
		Tracker tracker = ((SabbathSchoolAudioApplication)getApplication()).getTracker();
		if (tracker == null)
			return;
		try {
			tracker.send(new HitBuilders.TimingBuilder()
					.setCategory(category)
					.setValue(value)
					.setPromotionAction(action)
					.setLabel(label)
					.build());
		} catch (Exception e) {
			Log.e("Tracker", "tracker failed");
		}
	}

	private void trackStop() {
		if (player != null && player.getTag() != null) {
			long time = player.getCurrentPosition();
			String tag = player.getTag();
			// Clearing the tag makes stop tracking happen once per play, even when stop() is
			// followed by onNewState reporting STATUS_STOPPED.
			player.setTag(null);
			trySendEvent("AudioService", "stop", tag);
			// The play time sent is the player position at the moment of stopping.
			trySendTiming("AudioService", time, "play_time", tag);
		}
	}

	private void refreshLanguage() {
		// Rebuilds the quarter unconditionally so its data is reloaded under the new language.
		setQuarter(year, quarterNumber);
		notificationManager.refreshLanguage(this);
	}

	public static String getCommentaryUrl(Context context,
			int year, int quarterNumber, int lessonNumber) {
		// The commentary_url template takes year, quarter and lesson as its three format
		// arguments.
		return String.format(context.getString(R.string.commentary_url),
				year, quarterNumber, lessonNumber);
	}

	public String getCommentaryUrl(int year, int quarterNumber,
			int lessonNumber) {
		return getCommentaryUrl(getApplicationContext(), year, quarterNumber, lessonNumber);
	}

	private void setQuarter(int year, int quarterNumber) {
		int id = QuarterAttributes.getQuarterId(getResources(), year, quarterNumber);
		// An id of 0 means no array matched the year and quarter, so a fixed quarter array is
		// loaded instead.
		if (id == 0)
			id = R.array.quarter_2020_1;
		quarter = new Quarter(AudioService.this, id);
	}

	Quarter quarter = null;
	private Quarter getQuarter(int year, int quarterNumber) {
		// Reloads only when the cached quarter is missing or belongs to a different year or
		// quarter.
		if (quarter == null || quarter.year != year
				|| quarter.quarterNumber != quarterNumber)
			setQuarter(year, quarterNumber);
		return quarter;
	}


	private Quarter getQuarter() {
		// Unlike the two-argument form, this returns any cached quarter without checking it
		// against year and quarterNumber.
		if (quarter == null)
			setQuarter(year, quarterNumber);
		return quarter;
	}

	public static String getDateUrl(Context c, int year, int quarterNumber, int lesson) {
		return String.format(c.getString(R.string.rusek_lesson_url_simple),
				year, quarterNumber, lesson);
	}

	public static String getLessonUrl(Context context, LessonIndex index, LessonDay day) {
		// The template is chosen by day.audio, with lesson_url for any other value; all eleven
		// values are passed to every template, and String.format ignores those a template does not
		// reference.
		String urlStr =
				"alternate".equals(day.audio) ? context.getString(R.string.alternate_lesson_url) :
				"new_alternate".equals(day.audio) ? context.getString(R.string.new_alternate_lesson_url) :
				"rusek".equals(day.audio) ? context.getString(R.string.rusek_lesson_url) :
						context.getString(R.string.lesson_url);
		String[] quarterNum = new String[]{"Primer","Segundo","Tercer","Cuarto"};
		String[] months = new String[]{"ene", "feb", "mar", "abr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dic"};
		// day.month is 0-based here, since the template also receives day.month + 1: month 0
		// selects "ene" and passes 1.
		String month = months[day.month];
		// The weekday name comes from ascii_day_names at the index's lesson day.
		String weekday = context
				.getResources().getStringArray(R.array.ascii_day_names)[index.getLessonDay()];

		// quarters 1..4 map to quarterNum indices 0..3
		return String.format(urlStr, day.year, index.getYear(), day.year % 100,
				day.month + 1, day.day, index.getQuarter(),
				quarterNum[(index.getQuarter() + 3) % 4],
				index.getLesson(), weekday,
				day.audio, month);

	}

	public String getLessonUrl(LessonIndex index, LessonDay day) {
		return getLessonUrl(getApplicationContext(), index, day);
	}

	/**
	 * Last lesson number that reached lesson lookup in playLesson; commentary and date-and-path
	 * requests leave it unchanged.
	 */
	int lastLessonNumber = 0;
	@Override
	public void onError(MediaPlayerWrapper sender, int what) {
		int errorId = R.string.error_try_again;
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is 0-based and is passed to Date unchanged.
		Date d = new Date(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DATE));
		LessonIndex index = d.getLessonIndex();
		boolean isSameQuarter = index.getYear() == this.year && index.getQuarter() == this.quarterNumber;
		// With MEDIA_ERROR_UNKNOWN, when today falls in the playing quarter and the last requested
		// lesson is past today's lesson, resource_not_found replaces error_try_again.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			// Example: today's lesson is 5 and lesson 7 was requested, so 5 < 7 holds and
			// resource_not_found is shown.
			boolean isLaterLesson = index.getLesson() < lastLessonNumber;
			if (isSameQuarter && isLaterLesson)
			errorId = R.string.resource_not_found;
		}

		Log.i("dranevan", String.format("Error, what: %d", what));
		notificationManager.errorNotification(errorId);
		// Broadcasts STATUS_STOPPED with a null sender, which also runs trackStop, then ends the
		// service.
		onNewState(null, STATUS_STOPPED);
		stopSelf();
	}

	int status = STATUS_STOPPED;
	@Override
	public void onNewState(MediaPlayerWrapper sender, int state) {
		// status is what controller.playerStatus returns.
		status = state;
		notificationManager.setPlayerState(state);
		if (state == STATUS_STOPPED) {
			trackStop();
		}
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Each state change is broadcast with the lesson, day, status and current notification
		// title and subtitle, so receivers of MP3_STATUS_INTENT need not bind.
		Intent statusIntent = new Intent(MP3_STATUS_INTENT);
		statusIntent.putExtra(MP3_LESSON_NUMBER_EXTRA, lessonNumber);
		statusIntent.putExtra(MP3_DAY_EXTRA, dayNumber);
		statusIntent.putExtra(MP3_STATUS_EXTRA, status);
		statusIntent.putExtra(MP3_TITLE_EXTRA, notificationManager.getTitle());
		statusIntent.putExtra(MP3_SUBTITLE_EXTRA, notificationManager.getSubtitle());
		manager.sendBroadcast(statusIntent);

		// Bound clients that set a listener get the same update directly through the controller.
		if (controller != null && controller.getAudioControllerStateChangedListener() != null) {
			controller.getAudioControllerStateChangedListener().updated(controller);
		}
	}

}
