package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import br.gov.tordetra.lince.R;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Plays the camera shutter sound. The activity is held through a WeakReference so this manager
 * does not keep it from being collected.
 */
public final class BeepManager implements MediaPlayer.OnErrorListener {
    public WeakReference<Activity> activityRef;
    public boolean enabled;
    public final AppPreferences preferences;
    public MediaPlayer player;

    public BeepManager(final Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.preferences = new AppPreferences(activity);
        // The player stays null until updateEnabled creates it. Until then, play only logs a
        // warning.
        this.enabled = true;
        this.player = null;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns null if the sound cannot be opened or prepared. The half-built player is released so
     * its native resources are freed.
     */
    public final MediaPlayer createPlayer(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            final AssetFileDescriptor openRawResourceFd = applicationContext.getResources().openRawResourceFd(R.raw.camera_shutter_sound);
            mediaPlayer.setDataSource(openRawResourceFd.getFileDescriptor(), openRawResourceFd.getStartOffset(), openRawResourceFd.getLength());
            // Closing the descriptor is fine once setDataSource has returned.
            openRawResourceFd.close();
            mediaPlayer.setOnErrorListener((MediaPlayer.OnErrorListener)this);
            // Content type 4 is sonification and usage 1 is media.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(4).setUsage(1).build());
            mediaPlayer.setLooping(false);
            // Plays at a tenth of the stream volume on both channels.
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
            return mediaPlayer;
        }
        catch (final Resources.NotFoundException | IOException ex) {
            Log.w("BeepManager", (Throwable)ex);
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * Re-evaluated on each call. Sound is off when the preference is off, the activity is gone, or
     * the ringer is not in normal mode. The player is created only once.
     */
    public synchronized void updateEnabled() {
        final SharedPreferences preferences = this.preferences.preferences;
        boolean b = preferences.getBoolean("preference_shutter_sound", true);
        final Reference<Activity> activityRef = this.activityRef;
        Activity activity;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        else {
            activity = null;
        }
        if (activity != null) {
            final AudioManager audioManager = (AudioManager)activity.getSystemService("audio");
            // Sound only in normal ringer mode
            if (audioManager == null || audioManager.getRingerMode() != 2) {
                b = false;
            }
        }
        else {
            b = false;
        }
        this.enabled = b;
        if (b && this.player == null) {
            final Reference<Activity> activityRef2 = this.activityRef;
            if (activityRef2 != null) {
                final Activity activity2 = activityRef2.get();
                if (activity2 != null) {
                    // Volume keys control the music stream while active
                    activity2.setVolumeControlStream(3);
                    this.player = this.createPlayer(activity2);
                }
            }
        }
    }

    /**
     * After playback completes, start plays again from the beginning, so one prepared player
     * serves every beep.
     */
    public synchronized void play() {
        if (this.enabled && this.player == null) {
            Log.w("BeepManager", "BeepManager não foi iniciado ou parou abruptamente. Chame 'start' antes de usar BeepManager");
        }
        if (this.enabled) {
            final MediaPlayer player = this.player;
            if (player != null) {
                player.start();
            }
        }
    }

    /**
     * Clearing the field lets the next updateEnabled build a fresh player.
     */
    public synchronized void release() {
        final MediaPlayer player = this.player;
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
        }
        this.player = null;
        final Reference<Activity> activityRef = this.activityRef;
        if (activityRef != null) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                // Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, which hands volume
                // keys back to the default stream.
                activity.setVolumeControlStream(Integer.MIN_VALUE);
            }
        }
    }

    @Override
    public synchronized boolean onError(final MediaPlayer mediaPlayer, final int n, final int n2) {
        Intrinsics.checkNotNullParameter(mediaPlayer, "mp");
        this.release();
        // 100: the media server died, so stop trying to play
        if (n == 100) {
            this.enabled = false;
        }
        else {
            this.updateEnabled();
        }
        // Returning true marks the error as handled, so no completion callback follows.
        return true;
    }
}
