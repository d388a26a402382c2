/*
 * Plays short sounds through a SoundPool. init must run first to create the pool, the id map and
 * the audio manager; loadSound then registers a resource under a caller-chosen id, and playSound
 * looks that id up.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class SoundPlayer {
    private Context context;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundMap;
    private AudioManager audioManager;

    // The sound id is used both as the map key and as the load priority
    public void loadSound(int soundId, int resId) {
        soundMap.put(soundId, soundPool.load(context, resId, soundId));
    }

    @SuppressWarnings("deprecation")
    public void init(Context context) {

        this.context = context;
        // At most four streams play at once, all on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundMap = new HashMap<Integer, Integer>();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void playSound(int soundId) {
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An id that was never loaded makes get return null, and unboxing that null throws;
        // priority is 1, loop 0 plays once, and rate 1f is normal speed.
        soundPool.play(soundMap.get(soundId), volume, volume, 1, 0, 1f);
    }
}
