/*
 * Static helpers move data between maps, JSON and query strings, and none of them keeps state
 * between calls. mapToJson and jsonToMapSet each go one nested level deep, in opposite directions.
 * createLinkString joins a flat map into a key=value list.
 */
package com.netease.ntunisdk.base.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StrUtil {
    /** Nested maps become nested objects. */
    public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                // Only a value that is directly a Map is wrapped; lists and all other values are
                // put as they are.
                value = new JSONObject((Map<?, ?>) value);
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }

    /**
     * Strings, booleans and integers come back as they are; a nested object comes back as a
     * TreeMap of its values as text.
     */
    public static Map<String, Object> jsonToMapSet(String json) throws JSONException {
        // The result is a TreeMap, so its keys come back sorted whatever order the JSON had them
        // in.
        Map<String, Object> map = new TreeMap<String, Object>();
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                JSONObject inner = (JSONObject) value;
                TreeMap<String, String> innerMap = new TreeMap<String, String>();
                Iterator<String> innerKeys = inner.keys();
                while (innerKeys.hasNext()) {
                    String innerKey = innerKeys.next();
                    // Every inner value is read with getString, so the inner map holds only
                    // strings.
                    innerMap.put(innerKey, inner.getString(innerKey));
                }
                value = innerMap;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * "k1=v1&k2=v2", with the keys in order when sort is set and the values URL-encoded when
     * encode is set.
     */
    public static String createLinkString(Map<String, String> params, boolean sort, boolean encode) {
        List<String> keys = new ArrayList<String>(params.keySet());
        if (sort) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // A null value, or a key that maps to nothing, becomes an empty value: {a=null} gives
            // "a=".
            String value = params.get(key) == null ? "" : params.get(key);
            if (encode) {
                try {
                    // Only values are encoded; keys go in raw. URLEncoder turns a space into "+",
                    // so with sort and encode set, {b="x y", a=null} gives "a=&b=x+y".
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java runtime must support, so this branch is not
                    // expected to run.
                    throw new IllegalStateException(e);
                }
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key).append("=").append(value);
        }
        return sb.toString();
    }
}
