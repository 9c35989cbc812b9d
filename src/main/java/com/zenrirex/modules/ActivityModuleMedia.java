/*
 * Plays audio through a MediaPlayer under audio focus and mirrors its position into an optional
 * SeekBar. play starts playback only when the player is prepared and focus is granted; otherwise
 * it records startRequested so that onPrepared starts it later. A handler polls the position every
 * 100 ms, starting 1 s after playback begins, while playing. Focus loss pauses and abandons focus,
 * and a duckable loss pauses while keeping focus and remembers whether to resume on gain.
 * Lifecycle pause pauses, and destroy releases the player and focus.
 */
package com.zenrirex.modules;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.zenrirex.app.modular.LifecycleActivityModule;

import R.AppLog;

public class ActivityModuleMedia extends LifecycleActivityModule implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * completed stops the poller from writing positions after the track ends. startRequested
     * defers a play request until the player is prepared.
     */
    private boolean completed, prepared, startRequested;
    private MediaPlayer player;
    private AudioManager audioManager;

    private SeekBar progressBar;
    private boolean seeking = false;
    private int duration = 0;
    private Handler progressHandler;
    /**
     * Set only on a duckable focus loss, so AUDIOFOCUS_GAIN resumes only if playback was running
     * when the duck began.
     */
    private boolean wasPlayingBeforeDuck = false;

    /**
     * Clears startRequested so a later onPrepared does not start playback. unregister false keeps
     * focus so that a gain event can still arrive.
     */
    private void pausePlayback(boolean unregister) {
        startRequested = false;
        if (player != null) {
            player.pause();
        }
        if (unregister && audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Requires a non-null player, which play checks first. Earlier handler callbacks are removed
     * so only one poller runs. The runnable stops rescheduling itself once playback stops, and the
     * next start creates a fresh one.
     */
    private void startProgressUpdates() {
        completed = false;
        player.start();
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    if (progressBar != null && !seeking && !completed) {
                        progressBar.setProgress(player.getCurrentPosition());
                    }
                    if (progressHandler != null) {
                        progressHandler.postDelayed(this, 100);
                    }
                }
            }
        }, 1000);
    }

    /**
     * If the player is unprepared, missing or already playing, only startRequested is set, and
     * onPrepared calls play again. A denied focus request leaves playback stopped.
     */
    public void play() {
        if (prepared && player != null && !player.isPlaying()) {
            if (audioManager != null) {
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    startProgressUpdates();
                }
            }
        } else {
            startRequested = true;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (wasPlayingBeforeDuck) {
                    AppLog.debug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_GAIN");
                    wasPlayingBeforeDuck = false;
                    play();
                } else {
                    AppLog.debug("RBActivityHelperMedia", "onAudioFocusChange: " + focusChange);
                    wasPlayingBeforeDuck = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AppLog.debug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_LOSS: " + focusChange);
                wasPlayingBeforeDuck = false;
                // Uses pause, which also abandons focus, so no gain event will resume this
                // playback.
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
                AppLog.debug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Checked before pausing, since isPlaying turns false afterwards.
                wasPlayingBeforeDuck = isPlaying();
                pausePlayback(false);
                break;
            default:
                AppLog.debug("RBActivityHelperMedia", "onAudioFocusChange: " + focusChange);
                wasPlayingBeforeDuck = false;
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The poller stops itself once isPlaying turns false; this flag covers the time in
        // between.
        completed = true;

        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        releasePlayer();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        pause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The bar maximum is the duration so that getCurrentPosition values, in the same
        // milliseconds, map straight onto it.
        duration = mediaPlayer.getDuration();

        if (progressBar != null) {
            progressBar.setMax(duration);
        }

        if (startRequested) {
            play();
        }
    }

    /**
     * Clearing prepared means a later play only records a request. Stop and release errors are
     * swallowed, and the player is set to null only when release succeeds.
     */
    public void releasePlayer() {
        prepared = false;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception ignore) {
            }
            try {
                player.release();
                player = null;
            } catch (Exception ignore) {

            }
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    public boolean isPlaying() {
        try {
            return (player != null && player.isPlaying());
        } catch (Exception ignored) {
            return true;
        }
    }

    public interface MediaCallback {
    }

    protected ActivityModuleMedia() {
        super(null);
    }

    /**
     * Unlike the duck path, this also abandons audio focus.
     */
    public void pause() {
        pausePlayback(true);
    }
}
