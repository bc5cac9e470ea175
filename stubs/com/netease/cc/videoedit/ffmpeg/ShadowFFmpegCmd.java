// Stand-in for FFmpegCmd's native probe (the FFmpeg libraries can't be had here): a Robolectric
// shadow that runs the command's arguments through Debian's ffprobe.
package com.netease.cc.videoedit.ffmpeg;

import com.netease.cc.videoedit.FFmpegProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(FFmpegCmd.class)
public class ShadowFFmpegCmd {
    @Implementation
    protected static String handleProbe(String[] commands) {
        return FFmpegProcess.ffprobe(Arrays.copyOfRange(commands, 1, commands.length));
    }
}
