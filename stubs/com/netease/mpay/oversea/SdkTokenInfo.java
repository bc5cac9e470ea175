// Stand-in for the payment SDK's token info (a sign-in service, not rebuilt here).
package com.netease.mpay.oversea;

public class SdkTokenInfo {
    public final String token;

    public SdkTokenInfo(String token) {
        this.token = token;
    }
}
