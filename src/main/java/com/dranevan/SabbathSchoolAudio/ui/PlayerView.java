/*
 * Shows the title, subtitle, elapsed and total time of the current audio along with a seek bar.
 * Its buttons switch among four states that an AudioController reports: loading, playing, paused
 * and stopped. The controller pushes changes through updated(), which maps the status to one of
 * the set methods. While playing, a background task polls the controller's position every half
 * second and feeds it to the time label and seek bar. Button taps send action intents to
 * AudioService, while seeking calls the controller directly.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.player.AudioController;
import com.dranevan.SabbathSchoolAudio.player.AudioService;

import java.util.Locale;

public class PlayerView extends RelativeLayout implements View.OnClickListener, AudioController.AudioControllerStateChangedListener, SeekBar.OnSeekBarChangeListener {

    TextView title;
    TextView sub;
    TextView time;
    View play;
    View pause;
    View close;
    View loading;
    SeekBar seek;

    /**
     * At most one polling task is referenced. Each state method stops it before changing the
     * display.
     */
    PlayerLocationTask task = null;
    AudioController controller;

    public PlayerView(Context context){
        super(context);
        init(context);
    }

    public PlayerView(Context context, AttributeSet attr){
        super(context, attr);
        init(context);
    }

    public PlayerView(Context context, AttributeSet attr, int def){
        super(context, attr, def);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void init(Context context){
        // Inflating with this view as the root adds the layout's children directly to it.
        LayoutInflater.from(context).inflate(R.layout.view_player, this);

        this.play=findViewById(R.id.button_play);
        this.pause=findViewById(R.id.button_pause);
        this.close=findViewById(R.id.button_close);
        this.loading=findViewById(R.id.loadingPanel);

        this.seek=findViewById(R.id.player_seek);
        this.play.setOnClickListener(this);
        this.close.setOnClickListener(this);
        this.pause.setOnClickListener(this);
        this.seek.setOnSeekBarChangeListener(this);

        // Tints the seek bar's track with the dark color. The thumb is tinted only on
        // JELLY_BEAN_MR1 and later.
        Drawable dr= seek.getProgressDrawable();
        if(dr!=null)
            dr.setColorFilter(
                    context.getResources()
                            .getColor(R.color.color_dark),
                    PorterDuff.Mode.SRC_ATOP);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dr = seek.getThumb();
            if (dr != null)
                dr.setColorFilter(context.getResources().getColor(R.color.color_dark), PorterDuff.Mode.SRC_ATOP);
        }

        this.title=findViewById(android.R.id.text1);
        this.sub=findViewById(android.R.id.text2);
        this.time=findViewById(R.id.time);

        // Starts with both buttons hidden and the spinner shown. setStopped then hides the whole
        // view until a controller reports a status.
        this.play.setVisibility(GONE);
        this.pause.setVisibility(GONE);
        this.loading.setVisibility(VISIBLE);

        setStopped();
    }

    public void setStopped(){
        if(task!=null && task.running)
            task.stop();

        // The stopped state hides the entire player, not only its controls.
        setVisibility(GONE);
        time.setVisibility(GONE);
        seek.setProgress(0);
    }

    public void setLoading(){
        if(task!=null && task.running)
            task.stop();

        seek.setProgress(0);
        // The seek bar stays disabled while loading until a playing or paused status turns it back
        // on.
        seek.setEnabled(false);
        setVisibility(VISIBLE);
        time.setVisibility(GONE);
        play.setVisibility(GONE);
        pause.setVisibility(GONE);
        loading.setVisibility(VISIBLE);
    }

    public void setPaused(){
        if(task!=null && task.running)
            task.stop();

        // setPaused and setPlaying read the controller, so the playing or paused status must only
        // arrive after a non-null controller is set.
        setPlayerTime(controller.getCurrentPosition(), controller.getDuration());
        setVisibility(VISIBLE);
        time.setVisibility(VISIBLE);
        play.setVisibility(GONE);
        // The view named pause is the one shown while paused, and onClick sends a resume action
        // for it.
        pause.setVisibility(VISIBLE);
        loading.setVisibility(GONE);
        seek.setEnabled(true);
    }

    /**
     * A new polling task replaces the running one on every call, on the thread pool so that it
     * holds up no other AsyncTask.
     */
    public void setPlaying(){
        if(task!=null && task.running)
            task.stop();
        this.task = new PlayerLocationTask();
        time.setVisibility(VISIBLE);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setVisibility(VISIBLE);
        // The seek bar's range is the controller's duration, so the bar's progress and the
        // position use the same unit, which setPlayerTime formats as milliseconds.
        this.seek.setMax(controller.getDuration());
        seek.setProgress(controller.getCurrentPosition());
        // While playing, the view named play is shown, and onClick sends a pause action for it.
        play.setVisibility(VISIBLE);
        pause.setVisibility(GONE);
        loading.setVisibility(GONE);
        seek.setEnabled(true);
    }

    public void setPlayerController(AudioController controller){
        this.controller=controller;
        // Registering as the listener sends later status changes to updated(). A null controller
        // shows the stopped state with an empty title and subtitle. Unlike null, the empty strings
        // do clear the text.
        if(controller!=null) {
            controller.setAudioControllerStateChangedListener(this);
            setPlayerStatus(controller.getTitle(), controller.getSubtitle(), controller.playerStatus());
            seek.setMax(controller.getDuration());
        } else  setPlayerStatus("", "", AudioService.STATUS_STOPPED);
    }

    /**
     * Runs the polling loop off the UI thread. publishProgress passes each position and duration
     * pair to onProgressUpdate on the UI thread.
     */
    public class PlayerLocationTask extends AsyncTask<Void, Integer, Void> {
        boolean running=true;
        /**
         * This only sets a flag. The loop checks it after each sleep, so a task stopped just
         * before it publishes can still publish once more.
         */
        public void stop(){
            running=false;
        }
        @Override
        protected Void doInBackground(Void... args) {
            while(true) {
                try {
                    // Once the controller is cleared, the loop ends.
                    if(controller==null) break;
                    publishProgress(controller.getCurrentPosition(),controller.getDuration());
                    Thread.sleep(500);
                } catch (Exception ex) { running=false; }
                if(!running) break;
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is the position and progress[1] the duration, in the order that
            // doInBackground publishes them.
            setPlayerTime(progress[0],progress[1]);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made through setProgress are ignored. During a drag only the label follows the
        // thumb, and no seek is sent yet.
        if(!fromUser) return;
        setPlayerTime(progress, controller.getDuration());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling so that its updates do not move the thumb while the user drags it.
        if(task!=null) task.stop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.i("audioplayer", "Progress: "+seekBar.getProgress());
        // Seeking happens only when the drag ends. Polling resumes only when playing is reported.
        controller.seekTo(seekBar.getProgress());
        if(controller.playerStatus()==AudioService.STATUS_PLAYING){
            task = new PlayerLocationTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Splits milliseconds into fields. For 3725000, that is 3725 seconds, giving 5 seconds, 62
     * minutes (2 after % 60) and 1 hour, printed as "1:02:05". Hours are left out when zero, so
     * 65000 prints "1:05".
     */
    private String formatTimeSpan(int ms){
        int remainder;
        int seconds=(remainder = ms / 1000) % 60;
        int minutes=(remainder = (remainder-seconds)/60) % 60;
        int hours=(remainder-minutes)/60;
        if(hours>0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        else        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public void setPlayerTime(int current, int max){
        // The label reads "(current/total)", for example "(1:05/3:20)".
        time.setText(String.format(Locale.US, "(%s/%s)", formatTimeSpan(current), formatTimeSpan(max)));
        seek.setProgress(current);
    }

    public void setPlayerStatus(CharSequence title, CharSequence subtitle, int status){
        this.setSubtitle(subtitle);
        this.setTitle(title);
        // A status that matches none of the four cases only updates the title and subtitle.
        switch (status){
            case AudioService.STATUS_LOADING: setLoading();      break;
            case AudioService.STATUS_PLAYING: setPlaying();      break;
            case AudioService.STATUS_PAUSED: setPaused();       break;
            case AudioService.STATUS_STOPPED: setStopped();      break;
        }
    }

    public void setSubtitle(CharSequence txt){
        // A null value leaves the current text unchanged.
        if(txt!=null) this.sub.setText(txt);
    }

    public void setTitle(CharSequence txt){
        if(txt!=null) this.title.setText(txt);
    }

    @Override
    public void onClick(View v) {
        if(getContext()==null) return;
        Intent intent = new Intent(getContext(), AudioService.class);
        // If no id matches, the intent has no action but is still sent.
        if(v.getId()==R.id.button_close)
            intent.setAction(AudioService.MP3_STOP_INTENT);
        else if(v.getId()==R.id.button_play)
            intent.setAction(AudioService.MP3_PAUSE_INTENT);
        else if(v.getId()==R.id.button_pause)
            intent.setAction(AudioService.MP3_RESUME_INTENT);

        // From Android O on, the service is started as a foreground service; earlier versions use
        // a plain start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getContext().startService(intent);
        } else {
            getContext().startForegroundService(intent);
            Log.d("service","playerview: 273");
        }

    }

    @Override
    public void updated(AudioController controller) {
        // The controller calls this on each change of its state.
        setPlayerStatus(controller.getTitle(), controller.getSubtitle(), controller.playerStatus());
    }

}
