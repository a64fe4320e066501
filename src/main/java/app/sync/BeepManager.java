/*
 * Plays a short shutter sound through a MediaPlayer tied to an activity that is held weakly.
 * updateEnabled reads the shutter sound preference and the ringer mode, then builds the player on
 * first need. play starts it only when sound is enabled and a player exists, and release frees the
 * player and hands the volume keys back. updateEnabled must run before play can make any sound.
 * updateEnabled, play, release and onError synchronize on the instance, so the enabled flag and
 * the player field change together.
 */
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

public final class BeepManager implements MediaPlayer.OnErrorListener {
    /**
     * Held weakly so the manager does not keep a finished activity alive; once the activity is
     * gone, updateEnabled turns the sound off.
     */
    public WeakReference<Activity> activityRef;
    public boolean enabled;
    public final AppPreferences preferences;
    public MediaPlayer player;

    public BeepManager(final Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.preferences = new AppPreferences(activity);
        this.enabled = true;
        this.player = null;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Builds and prepares a player for the bundled shutter sound at a tenth of full volume. On a
     * missing resource or an I/O failure it logs the error, releases the half-built player and
     * returns null, which leaves play silent.
     */
    public final MediaPlayer createPlayer(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            final AssetFileDescriptor openRawResourceFd = applicationContext.getResources().openRawResourceFd(R.raw.camera_shutter_sound);
            mediaPlayer.setDataSource(openRawResourceFd.getFileDescriptor(), openRawResourceFd.getStartOffset(), openRawResourceFd.getLength());
            // The descriptor can be closed here because setDataSource has already taken the file
            // descriptor with its offset and length.
            openRawResourceFd.close();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_MEDIA).build());
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(0.1f, 0.1f);
            // prepare is synchronous, so the returned player can be started at once without
            // waiting for a prepared callback.
            mediaPlayer.prepare();
            return mediaPlayer;
        }
        catch (final Resources.NotFoundException | IOException ex) {
            Log.w("BeepManager", ex);
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * Sound stays on only if the preference is set (it defaults to true), the activity is still
     * reachable and the ringer is in normal mode. Silent or vibrate mode, or a missing
     * AudioManager, turns it off.
     */
    public synchronized void updateEnabled() {
        final SharedPreferences preferences = this.preferences.preferences;
        boolean enabled = preferences.getBoolean("preference_shutter_sound", true);
        final Reference<Activity> activityRef = this.activityRef;
        Activity activity;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        else {
            activity = null;
        }
        if (activity != null) {
            final AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            // Sound only in normal ringer mode
            if (audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                enabled = false;
            }
        }
        else {
            enabled = false;
        }
        this.enabled = enabled;
        // An existing player is reused, so repeated calls build at most one player until release
        // clears the field.
        if (enabled && this.player == null) {
            final Reference<Activity> activityRef2 = this.activityRef;
            if (activityRef2 != null) {
                final Activity activity2 = activityRef2.get();
                if (activity2 != null) {
                    // Volume keys control the music stream while active
                    activity2.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    this.player = this.createPlayer(activity2);
                }
            }
        }
    }

    public synchronized void play() {
        // Enabled with no player means updateEnabled was not called, or release, onError or a
        // failed createPlayer cleared the player; the call then only logs.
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
     * Stops the player if it is playing, then resets and releases it. Calling this again only
     * restores the volume stream, because the player field is already null.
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
                // Hands the volume keys back to the default stream.
                activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
        }
    }

    @Override
    public synchronized boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        Intrinsics.checkNotNullParameter(mediaPlayer, "mp");
        // The broken player is always dropped first. Returning true marks the error as handled, so
        // MediaPlayer does not go on to call a completion listener.
        this.release();
        // The media server died, so stop trying to play
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            this.enabled = false;
        }
        else {
            // For any other error, updateEnabled checks the conditions again and builds a fresh
            // player if sound is still allowed.
            this.updateEnabled();
        }
        return true;
    }
}
