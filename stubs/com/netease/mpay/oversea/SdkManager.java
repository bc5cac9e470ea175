// Stand-in for the payment SDK's session (a sign-in and billing service, not rebuilt here): the
// game's config, and the runtime's session, jump URL prefixes and the tokens of signed-in
// sessions. Nobody is signed in and no payment is ever reported as made.
package com.netease.mpay.oversea;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkManager {
    public static class Config {
        public String gameId = "";
        public String sessionId = UUID.randomUUID().toString();

        public String getGameId() {
            return gameId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    public static class Runtime {
        public final List<String> jumpUrlPrefixes = new CopyOnWriteArrayList<>();
        /** The token of each signed-in session. */
        public final Map<String, String> tokens = new ConcurrentHashMap<>();

        public List<String> getJumpUrlPrefixes() {
            return jumpUrlPrefixes;
        }

        public String getSessionId() {
            return config.sessionId;
        }
    }

    private static final Config config = new Config();
    private static final Runtime runtime = new Runtime();

    public static Config getConfig() {
        return config;
    }

    public static Runtime getRuntime() {
        return runtime;
    }
}
