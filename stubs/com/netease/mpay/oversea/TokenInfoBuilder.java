// Stand-in for the payment SDK's token lookup (a sign-in service, not rebuilt here): the token of
// a session that SdkManager's runtime knows as signed in, or none.
package com.netease.mpay.oversea;

import android.app.Activity;

public class TokenInfoBuilder {
    private final String sessionId;
    private String token;

    public TokenInfoBuilder(Activity activity, String sessionId) {
        this.sessionId = sessionId;
    }

    public TokenInfoBuilder prepare() {
        token = sessionId == null ? null : SdkManager.getRuntime().tokens.get(sessionId);
        return this;
    }

    public SdkTokenInfo build() {
        return new SdkTokenInfo(token);
    }
}
