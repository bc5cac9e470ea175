/*
 * Both names are mutable statics rather than constants, so code may change them at run time.
 */
package com.netease.androidcrashhandler.entity.di;

/** The device info files in the upload folder: the previous session's and the current one's. */
public class DiInfo {
    public static String sPreFileName = "crashhunter_pre.di";
    public static String sCurFileName = "crashhunter_cur.di";
}
