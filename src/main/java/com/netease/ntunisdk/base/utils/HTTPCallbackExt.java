/*
 * Adds two public mutable fields to the callback; subclasses still implement processResult and can
 * read those fields there.
 */
package com.netease.ntunisdk.base.utils;

/**
 * An HTTPCallback that HTTPQueue also tells the status code and, when the request failed, the
 * exception, so an empty body can be told from an error.
 */
public abstract class HTTPCallbackExt implements HTTPCallback {
    public int responseCode;
    public Throwable throwable;
}
