/*
 * Builds a SoundPool for game sound effects, capped at ten simultaneous streams, and keeps the
 * most recently built pool in a field.
 */
package com.beltavio.christmassparks;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

public class SoundPoolManager {

    /**
     * These builder classes exist only from API level 21, so devices below that must not reach
     * this method.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundPool createSoundPool(){
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .setMaxStreams(10)
                .build();
        return soundPool;
    }
    private SoundPool soundPool;
}
