// Stand-in for CCRecord's native device id encoding (libandroidmainruns, not to be had here): a
// Robolectric shadow that gives the MD5 of the device string as 32 hex characters.
package com.netease.cc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Implements(CCRecord.class)
public class ShadowCCRecord {
    @Implementation
    protected String a(String deviceStr) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(deviceStr.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
