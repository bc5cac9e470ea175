/*
 * Wraps one JSONObject for its whole lifetime; the getter returns that same object, so callers
 * edit it in place.
 */
package com.netease.androidcrashhandler.entity.param;

import org.json.JSONObject;

/** One session's report parameters (engine_version, res_version, ...). */
public class ParamsInfo {
    private final JSONObject mParamsJson = new JSONObject();

    public JSONObject getmParamsJson() {
        return mParamsJson;
    }
}
