/*
 * Immutable values that WebViewEx.getConfig turns into JSON under the keys landscape, version,
 * gameId and flag.
 */
package com.netease.mpay.oversea.web;

/** What the web page is told of the SDK: orientation, SDK version, game and flag. */
public class Config {
    public final boolean landscape;
    public final String version;
    public final String gameId;
    public final boolean flag;

    public Config(boolean landscape, String version, String gameId, boolean flag) {
        this.landscape = landscape;
        this.version = version;
        this.gameId = gameId;
        this.flag = flag;
    }
}
