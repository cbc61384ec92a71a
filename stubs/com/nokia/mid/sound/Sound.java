// Stand-in for Nokia's sound API (the phone's speaker, a device): it keeps the tune it was given
// and whether it plays, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;
    private int state = SOUND_STOPPED;

    public Sound(int type, long duration) {
        this.type = type;
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        state = SOUND_STOPPED;
    }

    /**
     * Ignores loop and stays silent; the real Sound plays the tune.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
