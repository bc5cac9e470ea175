// Stand-in for the channel SDK's Unity entry point SdkU3d (a sign-in SDK, not rebuilt here): it
// holds one GamerInterface instance and counts init calls.
package com.netease.ntunisdk.base;

public class SdkU3d {
    private static GamerInterface inst;
    public static int initCount;

    public static void init() {
        initCount++;
    }

    /** The real SDK finds its channel class by reflection, hence the checked exceptions. */
    public static GamerInterface getInst() throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        if (inst == null) {
            inst = new GamerInterface();
        }
        return inst;
    }

    public static void destroyInst() {
        inst = null;
    }
}
