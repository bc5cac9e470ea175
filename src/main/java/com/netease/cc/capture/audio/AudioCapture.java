/*
 * Describes an audio source the encoder polls: start, check hasData, readData chunks, reset to
 * drop buffered PCM; pushData feeds game-supplied samples.
 */
package com.netease.cc.capture.audio;

import java.nio.ByteBuffer;

/** A source of PCM for the audio encoder. */
public interface AudioCapture {
    int start();

    /** Drops what was buffered and stops taking data until the next start. */
    int reset();

    /** Whether a chunk is ready for readData. */
    boolean hasData();

    /** Writes the next chunk into buffer and returns its size. */
    int readData(ByteBuffer buffer);

    /** Takes len bytes of PCM pushed by the game; 0 on success. */
    int pushData(ByteBuffer buffer, int len);
}
