// Stand-in for ScreenShot's native library libScreenShot, the engine's side of the recorder (the
// Unity engine can't be had here): a Robolectric shadow that hands over the Unity stand-in's
// current frame (UnityPlayer.frame, RGBA) and game voice (UnityPlayer.gameVoice, PCM).
package com.netease.CTT1;

import com.unity3d.player.UnityPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(ScreenShot.class)
public class ShadowScreenShot {
    private byte[] swapped;

    @Implementation
    protected void InitNDK() {
    }

    /** Takes the engine's newest frame, which getData then hands over. */
    @Implementation
    protected void swapBuffer() {
        swapped = UnityPlayer.frame;
    }

    @Implementation
    protected void getData(ByteBuffer buffer) {
        if (swapped != null) {
            buffer.duplicate().put(swapped, 0, Math.min(swapped.length, buffer.capacity()));
        }
    }

    @Implementation
    protected void destroyData() {
        swapped = null;
    }

    @Implementation
    protected void getVoiceData(ByteBuffer buffer) {
        byte[] voice = UnityPlayer.gameVoice;
        if (voice != null) {
            buffer.duplicate().put(voice, 0, Math.min(voice.length, buffer.capacity()));
        }
    }
}
