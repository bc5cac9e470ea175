// Stand-in for MAGTService's native library (MediaTek's, not to be had here): a Robolectric
// shadow of its natives. Process and thread ids come from this process, the debug mode from the
// system property debug.magt.mode (0 when unset), and the build and feature codes are kept.
package com.mediatek.magt;

import android.os.Process;
import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MAGTService.class)
public class ShadowMAGTService {
    public static int buildVersion;
    public static int featureCode;

    @Implementation
    protected static void updateFeatureCode(int code) {
        featureCode = code;
    }

    @Implementation
    protected static int getProcessId() {
        return Process.myPid();
    }

    @Implementation
    protected static int getThreadId() {
        return Process.myTid();
    }

    @Implementation
    protected static void nativeInit(int buildVer) {
        buildVersion = buildVer;
    }

    @Implementation
    protected static int nativeGetDebugMode() {
        return SystemProperties.getInt("debug.magt.mode", 0);
    }
}
