// Stand-in for PxlwSDKLib's native library libnative-mvd-render (a device's, not to be had here):
// a Robolectric shadow of its two natives that only records whether the native side is up.
package com.prinovik.iris.mvdlibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PxlwSDKLib.class)
public class ShadowPxlwSDKLib {
    public static boolean nativeUp;

    @Implementation
    protected static int initNativeLib() {
        nativeUp = true;
        return 0;
    }

    @Implementation
    protected static void uninitNativeLib() {
        nativeUp = false;
    }
}
