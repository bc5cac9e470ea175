/*
 * Ordinals follow declaration order, ScreenCapture 0, GameTexture 1, GameVulkanTexture 2, so
 * reordering changes them.
 */
package com.netease.CTT1;

/** Where a recording's picture comes from. */
public enum VideoRecordWay {
    ScreenCapture,
    GameTexture,
    GameVulkanTexture
}
