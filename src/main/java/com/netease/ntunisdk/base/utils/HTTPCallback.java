/*
 * Declares the single result hook that HTTPQueue callers implement.
 */
package com.netease.ntunisdk.base.utils;

/**
 * Told each HTTPQueue response; returning true asks the queue to send the item again.
 */
public interface HTTPCallback {
    boolean processResult(String result, String transParam);
}
