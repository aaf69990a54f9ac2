// Plain stand-in for just_audio's AudioPlayer: the members androidx.core.content.res.b calls.
package com.ryanheise.just_audio;

public class AudioPlayer {
    /** Whether playback is under way; the stand-in has no player. */
    public boolean j0() {
        return false;
    }

    /** Broadcasts the playback state. */
    public void w() {
    }

    public static final class ObserverRenderer {
        public final AudioPlayer this$0;

        public ObserverRenderer(AudioPlayer player) {
            this$0 = player;
        }
    }
}
