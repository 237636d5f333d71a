/*
 * Plays study clips from a file path or an asset descriptor through a MediaPlayer, plus two short
 * cue sounds through a SoundPool that play only when the "setting_sound" preference is on. Each
 * play call stops the current clip, builds a new player, prepares it asynchronously and starts it
 * from the prepared callback, reporting onWillPlay to the listener it was given. Completion and
 * errors reset the player and report onComplete, stop reports onStopped, and pause saves the
 * position that playAgain resumes from. sharedAudioPlayer() lazily creates one instance.
 */
package com.britetia.util;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.britetia.alcword_pass.R;
import com.britetia.alcword_pass.ui.App;

import java.io.FileInputStream;
import java.util.Timer;

public class StudyPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Playback speed multiplier, 1.0 being normal; applied to each new player.
     */
    private float rate = 1.0f;
    private static StudyPlayer studyPlayer;
    /**
     * Position in milliseconds saved by pause() and sought back to by playAgain().
     */
    private int length;
    /**
     * Static, so every instance drives the same MediaPlayer; it is reset, not nulled, after
     * completion or error, and only the catch in stop() sets it to null.
     */
    public static MediaPlayer player;
    private SoundPool sp;
    private int wrongID;
    private int ansID;
    private Timer timer;
    public StudyPlayerListener studyListener;
    public static StudyPlayer sharedAudioPlayer(){
        if(studyPlayer==null) studyPlayer = new StudyPlayer();
        return studyPlayer;
    }
    public StudyPlayer(){
        // At most two streams at once; samples load in the background, so a cue played right after
        // construction can be silent.
        sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        wrongID = sp.load(App.Companion.getInstance(), R.raw.ding, 1);
        ansID = sp.load(App.Companion.getInstance(), R.raw.dingdong, 1);
    }
    public void playWrong(){
        // Full left and right volume, priority 0, no loop, normal rate.
        if(App.Companion.getUserDefaultBoolean("setting_sound")) sp.play(wrongID, 1, 1, 0, 0, 1);
    }
    public void playAnswer(){
        if(App.Companion.getUserDefaultBoolean("setting_sound")) sp.play(ansID, 1, 1, 0, 0, 1);
    }
    public void playAnswer(int pos){
        // Same sample, but both channel volumes are 0.
        if(App.Companion.getUserDefaultBoolean("setting_sound")) sp.play(ansID, 0, 0, 0, 0, 1);
    }
    public void play(String url){
        play(url, null);
    }
    public void play(String url, StudyPlayerListener listener){
        // stop() runs before studyListener is replaced below, so onStopped reaches the previous
        // clip's listener, not the new one.
        if(player!=null) stop();
        // The old player is freed before a new one takes its place.
        if(player!=null) player.release();
        try{
            player = new MediaPlayer();
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            this.studyListener = listener;
            Log.d("StudyPlayer", url);
            // Closing the stream once setDataSource has returned is allowed, so the finally block
            // does not cut off playback.
            FileInputStream fis = new FileInputStream(url);
            try{
                player.setDataSource(fis.getFD());
            }finally{
                fis.close();
            }
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // prepareAsync returns before the data is ready, so start() has to wait for this
            // callback.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            player.prepareAsync();
            // Playback params exist from API 23, hence the strict check against API 22.
            if(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP_MR1) player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));

            // onWillPlay fires as soon as preparation is queued, before any audio is heard.
            if(this.studyListener!=null) this.studyListener.onWillPlay();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as the path version, but only the descriptor's offset and length range is
     * read; afd is closed here, so callers must not reuse it.
     */
    public void play(AssetFileDescriptor afd, StudyPlayerListener listener){
        if(player!=null) stop();
        // The old player is freed before a new one takes its place.
        if(player!=null) player.release();
        try{
            Log.d("StudyPlayer", "before new MediaPlayer()");
            player = new MediaPlayer();
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            this.studyListener = listener;
            Log.d("StudyPlayer", "before setDataSource()");
            try{
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }finally{
                afd.close();
            }
            Log.d("StudyPlayer", "before setOnCompletionListener()");
            player.setOnCompletionListener(this);
            Log.d("StudyPlayer", "before setOnErrorListener()");
            player.setOnErrorListener(this);
            Log.d("StudyPlayer", "before setOnPreparedListener()");
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d("StudyPlayer", "before start() in onPrepared()");
                    mediaPlayer.start();
                }
            });
            Log.d("StudyPlayer", "before prepareAsync()");
            player.prepareAsync();
            if(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP_MR1) player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));

            if(this.studyListener!=null) this.studyListener.onWillPlay();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void pause(){
        if(player != null && player.isPlaying()){
            Log.d("StudyPlayer", "before pause()");
            player.pause();
            // Saved only while actually playing, so a second pause keeps the first position.
            length = player.getCurrentPosition();
        }
    }
    /**
     * Returns true once start() succeeds, false with no player or when seeking or starting throws
     * IllegalStateException.
     */
    public boolean playAgain(){
        if(player!=null){
            try{
                Log.d("StudyPlayer", "before seekTo()");
                player.seekTo(length);
                Log.d("StudyPlayer", "before start()");
                player.start();
            }catch(IllegalStateException e){
                // A player reset after completion or an error has nothing to resume.
                return false;
            }
            if(studyListener !=null) studyListener.onWillPlay();
            return true;
        }
        return false;
    }

    public void stop(){
        stop(true);
    }
    /**
     * The event goes out first, even when nothing is playing. Only a playing player is stopped and
     * reset; a paused one keeps its state, so playAgain can still resume it.
     */
    public void stop(boolean sendEvent){
        if(sendEvent && studyListener!=null) studyListener.onStopped();
        try{
            if(player!=null && player.isPlaying()){
                Log.d("StudyPlayer", "before stop()");
                player.stop();
                Log.d("StudyPlayer", "before release() in on stop");
                player.reset();
            }
        }catch (Exception e){
            Log.d("StudyPlayer", "before relase() in catch");
            player.reset();
            player=null;
        }
    }
    public boolean isPlaying(){
        if(player==null) return false;
        try{
            // An IllegalStateException here counts as not playing.
            return player.isPlaying();
        }catch(IllegalStateException e){
            return false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(player!=null){
            Log.d("StudyPlayer", "before release() in onCompletion");
            player.reset();
        }
        // onComplete fires after the reset, so the listener may start the next clip from it.
        if(studyListener!=null) studyListener.onComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(player!=null){
            Log.d("StudyPlayer", "before release() in onError what=" + what + ", extra=" + extra);
            player.reset();
        }
        if(studyListener!=null) studyListener.onComplete();
        // Handled here: returning false would make MediaPlayer call onCompletion, a second onComplete.
        return true;
    }

    /**
     * The rate is stored even when nothing is playing, so the next play() uses it; it is applied
     * at once only to a playing player on API 23+. If applying throws IllegalStateException, the
     * old rate is kept.
     */
    public void setSpeed(float rate){
        try{
            if(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP_MR1){
                if(player!=null && player.isPlaying()) {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
                }
            }
            this.rate = rate;
        }catch(IllegalStateException e){

        }
    }
    public float getSpeed(){
        return this.rate;
    }
}
