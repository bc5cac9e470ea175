// Stand-in for MediaTek's native licence loader (libmagt's, not to be had here). It grants
// nothing: whatever pack it is given, the licence data it gives back is the empty 20-byte
// placeholder that init sends without a licence.
package com.mediatek.magt;

public class NativeLib {
    public static byte[] loadMAGTNativeLicData(SystemInit initData, byte[] digest) {
        return new byte[20];
    }
}
