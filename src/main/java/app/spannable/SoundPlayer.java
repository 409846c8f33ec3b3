/*
 * Plays short notification sounds through one lazily built SoundPool, either once or on a
 * repeating timer. Each sound is loaded under a text key into the sounds map, and the pool's
 * load-complete listener sets that entry's loaded flag. Both Runnables poll that flag through
 * Handlers instead of playing right after loading. playTask plays the sound named by pendingKey
 * once, while repeatTask keeps replaying repeatKey with a per-key delay until it is cancelled or
 * the key is missing from the map. destroy releases the pool and removes both pending tasks.
 */
package app.spannable;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;

import com.telvebex.fwyzl.saas.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoundPlayer {

    private Context context;
    /**
     * Map from sound key to SoundEntry, read by both tasks and by the load listener.
     */
    private Map sounds;
    private SoundPool soundPool;
    private Handler repeatHandler;
    /**
     * Read by repeatTask on every tick, so changing it retargets a repeat loop that is already
     * running.
     */
    private String repeatKey;
    private Handler playHandler;
    /**
     * Key that playTask waits for; each schedulePlay overwrites it, so only the latest request is
     * played.
     */
    private String pendingKey;

    public SoundPlayer(Context ctx) {
        context = ctx;
        sounds = new HashMap();
    }

    // Plays the repeat sound whenever it is loaded and reschedules itself
    Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (sounds.containsKey(repeatKey)) {
                    SoundEntry e = (SoundEntry) sounds.get(repeatKey);
                    if (e != null && e.loaded) {
                        playSound(e.streamId);
                    }

                    // Rescheduled whether or not the sound was ready, so an unloaded sound is
                    // retried at the next interval; if the key is absent from the map the loop
                    // stops for good.
                    repeatHandler.postDelayed(this, delayFor(repeatKey));
                }
            } catch (Exception e) {
                if (repeatHandler != null) {
                    repeatHandler.removeCallbacks(repeatTask);
                }
            }
        }
    };

    /**
     * Pause between repeats in milliseconds: 4000 for a new unconfirmed order, 2000 for a trade
     * success, 800 for any other key.
     */
    private int delayFor(String key) {
        if ("new_unconfirm_order".equals(key)) {
            return 4000;
        }
        if ("trade_success".equals(key)) {
            return 2000;
        }
        return 800;
    }

    // Retries until the pending sound has finished loading, then plays it once
    Runnable playTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (sounds.containsKey(pendingKey)) {
                    SoundEntry e = (SoundEntry) sounds.get(pendingKey);
                    if (e != null && e.loaded) {
                        playSound(e.streamId);
                    } else {
                        // Not loaded yet, so poll again in 200 ms; a key absent from the map ends
                        // the polling without playing.
                        playHandler.postDelayed(this, 200);
                    }
                }
            } catch (Exception e) {
                if (playHandler != null) {
                    playHandler.removeCallbacks(playTask);
                }
            }
        }
    };

    private SoundPool getSoundPool() {
        if (soundPool == null) {
            SoundPool.Builder pb = new SoundPool.Builder();
            // At most one stream plays at a time.
            pb.setMaxStreams(1);
            soundPool = pb.build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // A nonzero status means the load failed, so the entry stays unloaded and the
                    // tasks keep waiting on it.
                    if (status != 0) return;
                    Set set = sounds.keySet();
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        String code = (String) it.next();
                        SoundEntry entry = (SoundEntry) sounds.get(code);
                        if (entry != null) {
                            // The entry's streamId field holds the sample id returned by load,
                            // which is the id this callback reports.
                            if (entry.streamId == sampleId) {
                                entry.loaded = true;
                            }
                        }
                    }
                }
            });
        }
        return soundPool;
    }

    private boolean playSound(int streamId) {
        // Plays the sample at full volume on both channels, priority 1, no looping and normal
        // rate.
        return getSoundPool().play(streamId, 1f, 1f, 1, 0, 1f) == 0;
    }

    /**
     * An already loaded key is reused as is; an entry still loading is unloaded and loaded again,
     * and its map entry is replaced with loaded set to false.
     */
    private void loadSound(String code, int resId) {
        if (sounds.containsKey(code)) {
            SoundEntry e = (SoundEntry) sounds.get(code);
            if (e != null && e.loaded) {
                return;
            }
            if (e != null) {
                getSoundPool().unload(e.streamId);
            }
        }
        sounds.put(code, new SoundEntry(getSoundPool().load(context, resId, 1), false));
    }

    private void startRepeat() {
        // The handler is created only once, so later calls only change repeatKey; the first tick
        // runs 200 ms after this call.
        if (repeatHandler == null) {
            repeatHandler = new Handler();
            repeatHandler.postDelayed(repeatTask, 200);
        }
    }

    /**
     * Cancels any playTask still waiting, then starts a fresh 200 ms poll on a new Handler bound
     * to the calling thread's looper.
     */
    private void schedulePlay(String code) {
        pendingKey = code;
        if (playHandler != null) {
            playHandler.removeCallbacks(playTask);
        }
        playHandler = new Handler();
        playHandler.postDelayed(playTask, 200);
    }

    public void destroy() {
        if (soundPool != null) {
            soundPool.release();
        }
        if (repeatHandler != null) {
            repeatHandler.removeCallbacks(repeatTask);
        }
        if (playHandler != null) {
            playHandler.removeCallbacks(playTask);
        }
    }

    public void playNewUnconfirmOrderSound() {
        final String code = "new_unconfirm_order";
        final int resId = R.raw.new_unconfirm_order;

        loadSound(code, resId);
        schedulePlay(code);
    }

    /**
     * Starts or retargets the repeat loop for the new-order sound, which then plays every 4000 ms
     * until destroy or an exception stops it.
     */
    public void playNewUnconfirmOrderSoundRepeat() {
        final String code = "new_unconfirm_order";
        final int resId = R.raw.new_unconfirm_order;

        loadSound(code, resId);
        repeatKey = code;
        startRepeat();
    }

    public void playTradeSuccessSound() {
        final String code = "trade_success";
        final int resId = R.raw.trade_success;

        loadSound(code, resId);
        schedulePlay(code);
    }

    static class SoundEntry {
        /**
         * Sample id from SoundPool.load; loaded is set only by the load-complete listener.
         */
        public int streamId;
        public boolean loaded;
        public SoundEntry(int streamId, boolean loaded) {
            this.streamId = streamId;
            this.loaded = loaded;
        }
    }

}
