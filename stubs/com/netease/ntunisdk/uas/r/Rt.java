// Stand-in for the channel SDK's runtime helper Rt (the SDK can't be had here): it only keeps the
// context it was started with.
package com.netease.ntunisdk.uas.r;

import android.content.Context;

public class Rt {
    public static Context context;

    public static void initRt(Context ctx) {
        context = ctx;
    }
}
