/*
 * Plays a short beep through a prepared MediaPlayer and vibrates the device, using synchronized
 * methods that share the player. The constructor runs updateState, which reads the ringer mode and
 * builds the player only when isSilentMode reports the ringer is in normal mode.
 * playBeepSoundAndVibrate then reuses that player, and close releases it.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.telvebex.fwyzl.saas.R;

import java.io.Closeable;
import java.io.IOException;

/**
 * 扫描成功，发出beep 声音 和 震动
 */
public class BeepVibrator implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

    private MediaPlayer player;
    private boolean soundEnabled;
    private boolean loaded;

    private final Activity activity;

    public BeepVibrator(Activity activity) {
        this.activity = activity;
        player = null;
        updateState();
    }

    /**
     * Returns a prepared player loaded with the raw beep resource at a tenth of full volume. If
     * the resource cannot be read, the player is released and null is returned. The descriptor is
     * closed either way once the data source is set.
     */
    private MediaPlayer createPlayer(Context context) {
        MediaPlayer beep = new MediaPlayer();
        beep.setAudioStreamType(AudioManager.STREAM_MUSIC);
        beep.setOnCompletionListener(this);
        beep.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
            try {
                beep.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            beep.setVolume(0.10f, 0.10f);
            beep.prepare();
            return beep;
        } catch (IOException ioe) {
            beep.release();
            return null;
        }
    }

    /**
     * Returns true only when the ringer is in normal mode, i.e. the beep may be played.
     */
    private static boolean isSilentMode(SharedPreferences prefs, Context activity) {
        boolean silent = false;
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                silent = true;
                break;
        }
        return silent;
    }

    /**
     * loaded becomes true on every call, so after construction vibration is always enabled. A
     * player is built only while the current one is null, which is how onError gets it recreated.
     */
    private synchronized void updateState() {
        Activity activity = this.activity;
        soundEnabled = isSilentMode(PreferenceManager.getDefaultSharedPreferences(activity), activity);
        loaded = true;
        if (soundEnabled && player == null) {
            // Makes the hardware volume keys adjust the music stream the beep plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            player = createPlayer(activity);
        }
    }

    @Override
    public synchronized void close() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the beep has finished playing, rewind to queue up another one.
        mp.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the completion callback is not invoked for
        // it. If the media server died, the activity is closed. For any other error the player is
        // dropped and rebuilt by updateState using the current ringer mode.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // the media server died, so finish
            activity.finish();
        } else {
            // possibly media player error, so release and recreate
            mp.release();
            player = null;
            updateState();
        }
        return true;
    }

    public synchronized void playBeepSoundAndVibrate() {
        // Sound depends on the ringer mode read at the last updateState and on a player existing.
        // Vibration for 200 ms happens whenever loaded is set, so a silent ringer still vibrates.
        if (soundEnabled && player != null) {
            player.start();
        }

        if (loaded) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

}
