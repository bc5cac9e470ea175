/*
 * Ordinals follow declaration order, MicCapture 0, MediaVoice 1, GameVoice 2, so reordering
 * changes them.
 */
package com.netease.CTT1;

/** Where a recording's sound comes from. */
public enum AudioRecordWay {
    MicCapture,
    MediaVoice,
    GameVoice
}
