/*
 * Shared singleton: init must run before getContext returns anything but null.
 */
package com.netease.androidcrashhandler;

import android.content.Context;

import com.netease.androidcrashhandler.entity.param.ParamsInfo;
import com.netease.androidcrashhandler.init.InitProxy;

/**
 * The crash hunter's entry point: its context, its folders, and the parameters of this session
 * and of the previous one, which go into each crash report's cfg.
 */
public class NTCrashHunterKit {
    private static final NTCrashHunterKit sKit = new NTCrashHunterKit();
    private Context mContext;
    /**
     * Both getters return these same final objects, so callers fill their JSON in place.
     */
    private final ParamsInfo mCurrentParamsInfo = new ParamsInfo();
    private final ParamsInfo mLastTimeParamsInfo = new ParamsInfo();

    public static NTCrashHunterKit sharedKit() {
        return sKit;
    }

    public void init(Context context) {
        // The application context is kept, so the kit doesn't hold on to an activity.
        mContext = context.getApplicationContext();
        InitProxy.getInstance().init(mContext);
    }

    public Context getContext() {
        return mContext;
    }

    public ParamsInfo getmCurrentParamsInfo() {
        return mCurrentParamsInfo;
    }

    public ParamsInfo getmLastTimeParamsInfo() {
        return mLastTimeParamsInfo;
    }
}
