/*
 * Gathers crash artifacts from the upload directory and sorts them into groups by kind: Java,
 * native, ANR, lag and NTMAIN_ files. Each group then gets an error type, a parameter JSON written
 * beside its archive as a .cfg file, and its own timestamp-named .zip, after which its source
 * files are deleted. zip() drives the flow: filter() → filterDifferentTypes() → per group
 * isEffective() → setErrorType() → createCurParamJson() → type-specific fix-ups →
 * createUploadParamFile() → zip(list, name) → deleteFile(). State is shared through the static
 * mUploadFilePath, set at class load, and through mParamJson, which setErrorType() fills and
 * createCurParamJson() merges. The static methods let upload code list, prune and read those
 * archives and their .cfg files.
 */
package com.netease.androidcrashhandler.zip;

import android.text.TextUtils;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.clientLogModule.ClientLog;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.entity.di.DiInfo;
import com.netease.androidcrashhandler.entity.param.ParamsInfo;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.wifi4g.WifiCore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a Callable so a whole zip-and-hand-off pass can be submitted to an executor; call() is
 * the entry point and zip() must run before any ZipProxy hand-off.
 */
public class ZipCore implements Callable<Integer> {
    private static final String TAG = "ZipCore";
    /**
     * Suffixes and name markers that classify upload-directory entries: filter() ignores .zip,
     * .param, .temp, .cfg and .di names, and filterDifferentTypes(), isEffective() and
     * setErrorType() match on the rest.
     */
    private static final String ZIP_FILE = ".zip";
    private static final String DI_FILE = ".di";
    private static final String ACI_FILE = ".aci";
    private static final String DMP_FILE = ".dmp";
    private static final String ANR_FILE = ".anr";
    private static final String LAG_FILE = ".lag";
    private static final String WIND_FILE = ".wind";
    private static final String MESSAGE_FILE = ".message";
    private static final String RUNTIME_FILE = ".runtime";
    private static final String PARAM_FILE = ".param";
    private static final String SCRIPT_FILE = ".script";
    public static final String CFG_FILE = ".cfg";
    public static final String TEMP_FILE = ".temp";
    private static final String UUID_FILE = "ntunisdk_so_uuids";
    private static final String STACK_FILE = ".stack";
    private static final String TRACE_FILE = ".trace";
    private static final String OTHER_FILE = ".other";
    private static final String MAP_FILE = ".map";
    private static final String U3D_FILE = ".u3d";
    private static final String MAIN_FILE = "NTMAIN_";
    private static final String LAG_DIR = "__lag__";

    /**
     * Values written under "error_type" in mParamJson by setErrorType(); zip() compares JNI_TYPE
     * and ANR_TYPE against it to choose extra processing.
     */
    private static final String SCRIPT_TYPE = "SCRIPT_ERROR";
    private static final String JNI_TYPE = "ANDROID_NATIVE_ERROR";
    private static final String JAVA_TYPE = "ANDROID_JAVA_EXCEPTION";
    private static final String LAG_TYPE = "LAG";
    private static final String ANR_TYPE = "ANDROID_ANR";
    private static final String OTHER_TYPE = "OTHER";
    private static final String U3D_TYPE = "U3D_ERROR";

    /**
     * When true, the pass handles files left by the previous run: it uses the previous DI file
     * name and last-time params, enables lag grouping and deletes every filtered file at the end.
     */
    private boolean mIsAppLaunch = false;
    /**
     * Holds error_type and crash_time for the current group; the instance is reused across groups,
     * and each setErrorType() match overwrites these keys before createCurParamJson() copies them
     * into the group's cfg JSON.
     */
    private JSONObject mParamJson = new JSONObject();
    /**
     * Fixed cfg name written and appended to the list by addUploadParamFile(); per-zip cfg files
     * instead use "<zipName>.cfg".
     */
    private static final String CFG_FILE_NAME = "crashhunter.cfg";
    /**
     * Static so the static getSuitableZipFileList() can use it; shared by every instance, so
     * setmUploadFilePath() changes it for all of them.
     */
    private static String mUploadFilePath;

    /**
     * Written into the current DI file under "filter_pipe" during a non-launch zip(), so it must
     * be set to a non-null object before that call.
     */
    private JSONObject mExtensionInfos = null;
    /**
     * Optional override for error_type; setErrorType(ArrayList) uses it only for NTMAIN_ files,
     * ahead of the suffix-based choice.
     */
    private String mErrorType = null;


    static {
        // Read once at class load, so InitProxy must have its upload path ready before ZipCore is
        // first touched; otherwise the path stays empty until setmUploadFilePath() is called.
        mUploadFilePath = InitProxy.getInstance().sUploadFilePath;
    }

    public void setIsAppLaunch(boolean isApplaunch) {
        this.mIsAppLaunch = isApplaunch;
    }

    public boolean isAppLaunch() {
        return mIsAppLaunch;
    }


    /**
     * Must be called with a non-null value before a non-launch zip(), which calls toString() on
     * it.
     */
    public void setExtensionInfos(JSONObject extensionInfos) {
        this.mExtensionInfos = extensionInfos;
    }

    /**
     * 压缩文件
     */
    public String zip() {
        LogUtils.i("trace", TAG + " [zip] start");
        // Ends as the name of the last group that reached the zip step, even if that zip failed;
        // stays "" when the path is empty or every group was skipped, and call() uses that "" to
        // skip uploading.
        String realZipName = "";

        // With no upload directory there is nothing to scan, so the pass ends before any file is
        // touched.
        if (TextUtils.isEmpty(mUploadFilePath)) {
            LogUtils.i("trace", TAG + " [zip] param error");
            return realZipName;
        }

        // filter() excludes .di files, so the DI file is appended by name here;
        // filterDifferentTypes() then puts it in baseList, and every group gets a copy, which
        // isEffective() requires.
        ArrayList<String> filesList = filter();
        String uploadFileName = mIsAppLaunch ? DiInfo.sPreFileName : DiInfo.sCurFileName;
        // Only the live run's DI file gets the extension info; on app launch the previous run's DI
        // file is used unchanged.
        if(!mIsAppLaunch) CUtil.addInfoToDiFile(InitProxy.getInstance().sUploadFilePath, uploadFileName, "filter_pipe", mExtensionInfos.toString());
        LogUtils.i("trace", TAG + " [zip] actDiFileName:" + uploadFileName);
        filesList.add(uploadFileName);

        LogUtils.i("trace", TAG + " [zip] filesList = " + filesList.toString());
        // Each inner list is one crash kind plus all shared base files. Once the first group is
        // zipped, deleteFile() removes shared base files other than .di and the uuid file, so
        // later groups find them missing and zip() skips them.
        ArrayList<ArrayList<String>> arrayArrayList = filterDifferentTypes(filesList);
        for (ArrayList<String> arrayList : arrayArrayList) {
            LogUtils.i("trace", TAG + " [zip] arrayList = " + arrayList.toString());
            // Per-group scan results: dmpContent and nativeCrashName come from the native_crash
            // marker, dmpFile from a real dump, crashTime from their mtimes, and the ANR variables
            // from .trace and crashhunter.anr entries.
            String dmpContent = "";
            String nativeCrashName = "";
            File dmpFile = null;

            boolean hasANR = false;
            String noAnrTracePath = "";
            int anrTraceIndex = 0;
            long crashTime = 0;
            for(String str : arrayList)
            {
                // Names resolve against InitProxy's path, while the helper methods use
                // mUploadFilePath; both are the same directory unless setmUploadFilePath() has
                // changed the latter.
                File file = new File(InitProxy.getInstance().sUploadFilePath, str);
                // The marker's text is kept in memory and the file deleted at once. Its mtime sets
                // crashTime only if no earlier entry set it, and its name is kept so it can later
                // be dropped from the list.
                if(file.getName().equals("native_crash.dmp") || file.getName().equals("native_crash.mark"))
                {
                    if(crashTime == 0) crashTime = file.lastModified();
                    dmpContent = CUtil.file2Str(file.getAbsolutePath());
                    LogUtils.i("trace", TAG + " [zip] get native_crash :" + dmpContent);
                    file.delete();
                    nativeCrashName = str;
                }
                else if(file.getName().endsWith(".dmp"))
                {
                    // A real dump's mtime always wins over the marker's, because this branch
                    // overwrites crashTime unconditionally.
                    crashTime = file.lastModified();
                    LogUtils.i("trace", TAG + " [zip] get dmp :" + file.getName());
                    dmpFile = file;
                }
                else if(file.getName().endsWith(".trace"))
                {
                    try
                    {
                        // Reads the second "_" token as the trace index; for example "x_2_y.trace"
                        // gives 2. A name without "_" throws here, the throw is caught, and the
                        // index stays 0.
                        String[] parts = file.getName().split("_");
                        if(parts.length > 0)
                        {
                            anrTraceIndex = Integer.parseInt(parts[1]);
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                    LogUtils.i("trace", TAG + " [zip] get trace file  :" + file.getName());
                    noAnrTracePath = str;
                }
                else if(file.getName().contains("crashhunter.anr")) {
                    LogUtils.i("trace", TAG + " [zip] get crashhunter.anr :" + file.getName());
                    hasANR = true;
                }
            }
            // The native_crash.dmp file was already deleted above, so when a real dump exists its
            // name is taken out of the list.
            if(dmpFile != null && nativeCrashName.endsWith(".dmp"))
            {
                arrayList.remove(nativeCrashName);
            }
            // With no ANR marker, a .trace is treated as the ANR file itself: it is renamed from
            // x.trace to x.anr and the new name replaces the old one, so isEffective() finds an
            // .anr main file.
            if(!hasANR && !TextUtils.isEmpty(noAnrTracePath))
            {
                arrayList.remove(noAnrTracePath);
                // 更改名字
                File traceFile = new File(InitProxy.getInstance().sUploadFilePath, noAnrTracePath);
                File anrFile = new File(InitProxy.getInstance().sUploadFilePath, noAnrTracePath.replace(".trace", ".anr"));
                traceFile.renameTo(anrFile);
                arrayList.add(anrFile.getName());
            }

            // Groups without both a DI file and a main file are skipped with no zip and no
            // deletion; isEffective() may also delete duplicates from disk and from the list.
            if (!isEffective(arrayList)) {
                LogUtils.i("trace", TAG + " [zip] filesArray is not effective");
                continue;
            }
            // Must follow isEffective() so the type is taken from the de-duplicated list; the
            // first matching name decides.
            setErrorType(arrayList);

            // Null when no params are available or they don't parse; the branches below then skip
            // their cfg edits, and createUploadParamFile() writes no cfg.
            JSONObject curParamJson = createCurParamJson();
            try
            {
                LogUtils.i("trace", TAG + " [zip] mParamJson:" + mParamJson.toString());

                // getString throws if setErrorType() set no error_type; the catch below swallows
                // that, and the group is still zipped.
                if(JNI_TYPE.equals(mParamJson.getString("error_type")))
                {
                    // Native handling runs only with a dump file or marker text; a dmp group
                    // holding just .wind, .stack or similar files skips it.
                    if(dmpFile != null || !TextUtils.isEmpty(dmpContent))
                    {
                        LogUtils.i("trace", TAG + " [zip] check jni crash :" + crashTime);
                        try
                        {
                            // Builds "yyyy-MM-dd HH:mm:ss" from the dump or marker mtime, then
                            // appends the current zone offset, for example " +0000", and stores
                            // the result as "time" in the DI file.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            String time = sdf.format(new Date(crashTime));
                            SimpleDateFormat sdf2 = new SimpleDateFormat("Z", Locale.ENGLISH);
                            time = time + " " + sdf2.format(new Date());
                            CUtil.addInfoToDiFile(InitProxy.getInstance().sUploadFilePath, uploadFileName, "time", time);
                            LogUtils.i("trace", TAG + " [zip] update jni crash time:" + time);
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                        // Marker but no dump: the cfg is relabelled OTHER with source
                        // crash_without_dump_file, while the DI file still gets the time above.
                        if(dmpFile == null)
                        {
                            if(curParamJson != null)
                            {
                                curParamJson.put("error_type", "OTHER");
                                curParamJson.put("error_source", "crash_without_dump_file");
                            }
                        }
                        else if(!arrayList.contains("ntunisdk_so_uuids"))
                        {
                            // The uuid file is looked for first in the files directory. If the
                            // copy fails, the bundled asset is written both to the files
                            // directory, as a cache for later copies, and to the upload directory;
                            // its name is listed only when the upload copy succeeds.
                            LogUtils.i("trace", TAG + " [zip] copy so_uuid file");
                            if(CUtil.copy(InitProxy.getInstance().sFilesDir + File.separator + "ntunisdk_so_uuids", InitProxy.getInstance().sUploadFilePath + File.separator + "ntunisdk_so_uuids"))
                            {
                                arrayList.add("ntunisdk_so_uuids");
                                LogUtils.i("trace", TAG + " [arrayList] " + arrayList.toString());
                            }
                            else
                            {
                                String str = CUtil.getAssetFileContent(NTCrashHunterKit.sharedKit().getContext(), "ntunisdk_so_uuids");
                                if(!TextUtils.isEmpty(str))
                                {
                                    CUtil.str2File(str, InitProxy.getInstance().sFilesDir, "ntunisdk_so_uuids");
                                    if(CUtil.str2File(str, InitProxy.getInstance().sUploadFilePath, "ntunisdk_so_uuids"))
                                    {
                                        arrayList.add("ntunisdk_so_uuids");
                                        LogUtils.i("trace", TAG + " [arrayList] " + arrayList.toString());
                                    }
                                }
                            }
                        }
                        // The signal comes from the marker text; the tombstone path, if one is
                        // found, joins the list before the marker name is removed, since the
                        // marker file no longer exists.
                        getTombstoneFile(arrayList, dmpContent,crashTime);
                        arrayList.remove(nativeCrashName);
                    }
                }
                else if(ANR_TYPE.equals(mParamJson.getString("error_type")))
                {
                    // A recorded ANR is uploaded only if the cfg carries signal "3"; otherwise the
                    // whole group is deleted (except .di and uuid) and no zip is made.
                    if(hasANR && curParamJson != null && (!curParamJson.has("signal") || !"3".equals(curParamJson.optString("signal"))))
                    {
                        LogUtils.i("trace", TAG + " [zip] delete arrayList :" + arrayList.toString());
                        deleteFile(arrayList, false);
                        continue;
                    }
                    // Reached only when no .trace was in the group, so anrTraceIndex is still 0
                    // here.
                    if(TextUtils.isEmpty(noAnrTracePath)) getAnrFile(arrayList,anrTraceIndex);
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            // Millisecond timestamp name, for example "<millis>.zip"; its cfg becomes
            // "<millis>.zip.cfg", the path getCfgFileContent() reads.
            String zipName = System.currentTimeMillis() + ZIP_FILE;
            // The cfg is written before zipping, so a failed zip still leaves a cfg behind;
            // getSuitableZipFileList() later deletes stale .cfg files.
            createUploadParamFile(zipName, curParamJson);
            int result = zip(arrayList, zipName);
            LogUtils.i("trace", TAG + " [zip] need to zip , fileList=" + arrayList.toString());
            LogUtils.i("trace", TAG + " [zip] result = " + result);
            // 3 means every existing entry was written; the list is then sent as a client log.
            if (result == 3) {
                ClientLog.getInstence().sendClientLog("Zip FileArray:" + arrayList.toString());
            }
            // Source files are removed whatever the zip result, keeping .di and the uuid file for
            // later groups and runs.
            deleteFile(arrayList, false);
            realZipName = zipName;
        }

        // On launch everything filtered, DI file included, is deleted, because the previous run's
        // files should not be processed twice.
        if (mIsAppLaunch) {
            LogUtils.i("trace", TAG + " [zip] mIsAppLaunch is true, delete all files");
            deleteFile(filesList, true);
        }

        return realZipName;
    }


    /**
     * Same parameter build as createCurParamJson(), but it also runs isEffective() and
     * setErrorType(), writes a fixed crashhunter.cfg and appends that name so the cfg is zipped
     * with the files.
     */
    private void addUploadParamFile(ArrayList<String> fileList) {
        LogUtils.i("trace", TAG + " [addUploadParamFile] start");
        if (fileList == null || fileList.size() < 0) {
            LogUtils.i("trace", TAG + " [addUploadParamFile] params error");
            return;
        }
        LogUtils.i("trace", TAG + " [addUploadParamFile] fileList =" + fileList.toString());

        boolean isEffective = isEffective(fileList);
        LogUtils.i("trace", TAG + " [addUploadParamFile] isEffective=" + isEffective);
        if (!isEffective) {
            LogUtils.i("trace", TAG + " [addUploadParamFile] filelist error");
            return;
        }
        setErrorType(fileList);

        ParamsInfo paramsInfo = null;
        if (mIsAppLaunch) {
            paramsInfo = NTCrashHunterKit.sharedKit().getmLastTimeParamsInfo();
        } else {
            paramsInfo = NTCrashHunterKit.sharedKit().getmCurrentParamsInfo();
        }
        if (paramsInfo == null) {
            LogUtils.i("trace", TAG + " [addUploadParamFile] paramsInfo is null");
            return;
        }

        JSONObject curParamJson = null;
        try {

            // Round-trips through toString() so edits here don't touch the ParamsInfo object.
            curParamJson = new JSONObject(paramsInfo.getmParamsJson().toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("trace", TAG + " [addUploadParamFile] Exception e1=" + e.toString());
        }
        if (curParamJson == null || curParamJson.length() < 0) {
            LogUtils.i("trace", TAG + " [addUploadParamFile] paramsMap error");
            return;
        }

        String res_version_str = curParamJson.optString("res_version");
        String engine_version_str = curParamJson.optString("engine_version");

        try {
            // For example engine_version "1.2" and res_version "34" give client_v "1.2(34)";
            // missing keys give "()".
            curParamJson.put("client_v", engine_version_str + "(" + res_version_str + ")");
            LogUtils.i("trace", TAG + " [addUploadParamFile] paramJson = " + curParamJson.toString()
                    + ", engine_version=" + engine_version_str
                    + ", res_version=" + res_version_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // mParamJson wins over the stored params for any key where both key and value are
        // non-empty.
        for (Iterator<String> iterator = mParamJson.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = mParamJson.optString(key);
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            try {
                curParamJson.put(key, value);
            } catch (Exception e) {
                LogUtils.i("trace", TAG + " [addUploadParamFile] Exception =" + e.toString());
                e.printStackTrace();
            }
        }
        LogUtils.i("trace", TAG + " [addUploadParamFile] curParamJson=" + curParamJson);

        if (curParamJson != null && curParamJson.length() > 0) {
            String content = curParamJson.toString();
            CUtil.str2File(content, mUploadFilePath, CFG_FILE_NAME);
        }

        // The name is appended even if the write was skipped; zip() later skips missing names.
        fileList.add(CFG_FILE_NAME);
        LogUtils.i("trace", TAG + " [addUploadParamFile] need to zip , fileList=" + fileList.toString());
    }

    /**
     * Recursive helper for directory entries: a file becomes one entry under the given name, and a
     * directory recurses into its children.
     */
    private static void compress(File file, ZipOutputStream zos, String name, boolean keepDirStructure) throws Exception {
        byte[] buf = new byte[2 * 1024];
        if (file.isFile()) {
            // Streams in 2 KiB chunks; the entry must be closed before the next putNextEntry.
            zos.putNextEntry(new ZipEntry(name));
            int len;
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buf)) != -1) {
                zos.write(buf, 0, len);
            }
            zos.closeEntry();
            in.close();
        } else {
            File[] listFiles = file.listFiles();
            // listFiles() returns null for unreadable dirs and empty for empty ones; with
            // keepDirStructure an explicit "name/" entry keeps the empty directory in the archive.
            if (listFiles == null || listFiles.length == 0) {
                // 需要保留原来的文件结构时,需要对空文件夹进行处理
                if (keepDirStructure) {
                    // 空文件夹的处理  
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    // 没有文件，不需要文件的copy  
                    zos.closeEntry();
                }
            } else {
                // With keepDirStructure, child names extend the prefix, for example
                // "a__lag__/x.map"; without it every file goes to the archive root by its own
                // name.
                for (File childFile : listFiles) {
                    if (keepDirStructure) {
                        // 判断是否需要保留原来的文件结构  
                        // 注意：file.getName()前面需要带上/,文件夹结构才能正确  
                        compress(childFile, zos, name + "/" + childFile.getName(), keepDirStructure);
                    } else {
                        compress(childFile, zos, childFile.getName(), keepDirStructure);
                    }
                }
            }
        }
    }


    /**
     * Builds one group's cfg JSON: it copies the last-run params on launch or the current ones
     * otherwise, adds client_v and overlays mParamJson; it returns null if no params are available
     * or the copy cannot be made.
     */
    private JSONObject createCurParamJson() {
        LogUtils.i("trace", TAG + " [createCurParamJson] start");
        ParamsInfo paramsInfo = null;
        if (mIsAppLaunch) {
            paramsInfo = NTCrashHunterKit.sharedKit().getmLastTimeParamsInfo();
        } else {
            paramsInfo = NTCrashHunterKit.sharedKit().getmCurrentParamsInfo();
        }
        if (paramsInfo == null) {
            LogUtils.i("trace", TAG + " [createCurParamJson] paramsInfo is null");
            return null;
        }

        JSONObject curParamJson = null;
        try {
            // Copying through a string keeps the edits below off the shared ParamsInfo JSON.
            curParamJson = new JSONObject(paramsInfo.getmParamsJson().toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("trace", TAG + " [createCurParamJson] Exception e1=" + e.toString());
        }
        if (curParamJson == null || curParamJson.length() < 0) {
            LogUtils.i("trace", TAG + " [createCurParamJson] paramsMap error");
            return null;
        }


        String res_version_str = curParamJson.optString("res_version");
        String engine_version_str = curParamJson.optString("engine_version");

        try {
            // client_v is "engine(res)", for example "1.2(34)"; absent versions come through
            // optString as "".
            curParamJson.put("client_v", engine_version_str + "(" + res_version_str + ")");
            LogUtils.i("trace", TAG + " [createCurParamJson] paramJson = " + curParamJson.toString()
                    + ", engine_version=" + engine_version_str
                    + ", res_version=" + res_version_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Overlays error_type and crash_time from setErrorType(); entries with an empty key or
        // value are skipped.
        for (Iterator<String> iterator = mParamJson.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = mParamJson.optString(key);
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            try {
                curParamJson.put(key, value);
            } catch (Exception e) {
                LogUtils.i("trace", TAG + " [createCurParamJson] Exception =" + e.toString());
                e.printStackTrace();
            }
        }
        LogUtils.i("trace", TAG + " [createCurParamJson] curParamJson=" + curParamJson);
        return curParamJson;
    }

    /**
     * "signal" is used only by zip() to decide on ANR groups and is removed before the cfg is
     * saved, so it is not part of the uploaded parameters.
     */
    private void createUploadParamFile(String zipName, JSONObject paramJson) {
        //重新创建本次上传文件对应的cfg参数文件
        if (paramJson != null && paramJson.has("signal")) paramJson.remove("signal");

        if (paramJson != null && paramJson.length() > 0) {
            String content = paramJson.toString();
            // Saved as "<zipName>.cfg" beside the archive, so getCfgFileContent(zipPath) can find
            // it.
            CUtil.str2File(content, mUploadFilePath, zipName + CFG_FILE);
        }
        LogUtils.i("trace", TAG + " [createUploadParamFile] cfg file=" + zipName + CFG_FILE);
        LogUtils.i("trace", TAG + " [createUploadParamFile] finish");
    }

    /**
     * Returns -1 for a list of fewer than two names or an empty path, 3 after all existing entries
     * are written, and 4 if any exception interrupts writing.
     */
    private int zip(ArrayList<String> fileList, String zipName) {
        LogUtils.i("trace", TAG + " [zip] start");
        int result = -1;
        // Two is the minimum a valid group can have: the DI file plus one main file.
        if (fileList == null || fileList.size() < 2 || TextUtils.isEmpty(mUploadFilePath)) {
            LogUtils.i("trace", TAG + " [zip] param error");
            return result;
        }

        File file = null;
        BufferedInputStream bInputStream = null;
        String zipDirPath = mUploadFilePath;
        ZipOutputStream zipOutputStream = null;
        try {
            LogUtils.i("trace", TAG + " [zip] zipDirPath=" + zipDirPath);
            // The archive goes in the same upload directory as its sources; filter() skips .zip
            // names, so it is not re-collected.
            File zipFile = new File(zipDirPath, zipName);
            zipOutputStream = new ZipOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(zipFile)));
            int size = 1024;
            byte[] buf = new byte[size];
            for (int i = 0; i < fileList.size(); i++) {
                file = new File(zipDirPath, fileList.get(i));
                if (!file.exists()) {
                    LogUtils.i("trace", TAG + " [zip] file name:" + fileList.get(i) + " is not exist");
                    continue;
                }
                if (file.isFile()) {
                    LogUtils.i("trace", TAG + " [zip] file name:" + file.getAbsolutePath() + "  size:" + file.length());
                    FileInputStream fInputStream =
                            new FileInputStream(new File(zipDirPath, fileList.get(i)));
                    bInputStream = new BufferedInputStream(fInputStream, size);
                    // The entry name is the text after the last "/", so "sub/a.trace" is stored as
                    // "a.trace", and a name with no "/" is kept whole.
                    zipOutputStream.putNextEntry(new ZipEntry(fileList.get(i).substring(fileList.get(i).lastIndexOf("/") + 1)));
                    int len = 0;
                    while ((len = bInputStream.read(buf, 0, size)) != -1) {
                        zipOutputStream.write(buf, 0, len);
                    }
                    // Closed before the next file's stream takes its place; finally closes a
                    // stream left open by an exception.
                    bInputStream.close();
                } else {
                    LogUtils.i("trace", TAG + " [zip] file name:" + file.getAbsolutePath() + " is a directory");
                    // Directories such as __lag__ folders keep their structure under their own
                    // name through compress().
                    compress(file, zipOutputStream, fileList.get(i).substring(fileList.get(i).lastIndexOf("/") + 1), true);
                }
            }
            // Set only after the loop, so any exception on a single file turns the whole result
            // into 4.
            result = 3;
        } catch (Exception e) {
            LogUtils.i("trace", TAG + " [zip] Exception=" + e);
            result = 4;
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory; without this
            // close the .zip file would be incomplete.
            try {
                if (bInputStream != null)
                    bInputStream.close();
                if (zipOutputStream != null)
                    zipOutputStream.close();
            } catch (IOException e) {
                LogUtils.i("trace", TAG + " [zip] IOException=" + e);
                e.printStackTrace();
            }
        }
        LogUtils.i("trace", TAG + " [zip] zipName =" + zipName + ", result = " + result);
        return result;
    }


    /**
     * Uses the FilenameFilter callback as a visitor: the list() result is discarded, and accepted
     * names go into zipFileList. Expired files are deleted during the scan.
     */
    private ArrayList<String> filter() {
        LogUtils.i("trace", TAG + " [filter] start");
        final ArrayList<String> zipFileList = new ArrayList<String>();
        if (TextUtils.isEmpty(mUploadFilePath)) {
            LogUtils.i("trace", TAG + " [filter] mUploadFilePath error");
            return zipFileList;
        }
        File uploadDir = new File(mUploadFilePath);
        uploadDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                LogUtils.i("trace", TAG + " [filter] fileName = " + name);
                boolean result = false;
                try {
                    File file = new File(dir.getAbsolutePath() + "/" + name);
                    // .zip, .param, .temp, .cfg and .di names are outputs or bookkeeping; they are
                    // neither collected nor aged out here.
                    if (!name.endsWith(ZIP_FILE) && !name.endsWith(PARAM_FILE) && !name.endsWith(TEMP_FILE) &&
                            !name.endsWith(CFG_FILE) && !name.endsWith(DI_FILE)) {
                        //若文件未超过过期天数则加入文件列表进行压缩，否则删除
                        LogUtils.i("trace", TAG + " [filter] need to zip");
                        long lastModified = file.lastModified();
                        long currentTimeMillis = System.currentTimeMillis();
                        // Age in whole days by integer division, so 3.9 days counts as 3; with an
                        // expiry of 3 such a file is kept, and a file aged 4.0 days is deleted.
                        long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;
                        LogUtils.i("trace", TAG + " [filter] lastModified = " + lastModified
                                + ", currentTimeMillis=" + currentTimeMillis
                                + ", day=" + day
                                + ", mExpire=" + ConfigCore.getInstance().getmExpire());
                        if (day > ConfigCore.getInstance().getmExpire()) {
                            //若文件大于某一天则删除
                            LogUtils.i("trace", TAG + " [filter] file too old, file delete");
                            // __lag__ entries are directories, so they need recursive removal;
                            // File.delete() alone fails on a non-empty directory.
                            if (name.endsWith(LAG_DIR)) {
                                deleteDir(file.getAbsolutePath());
                            } else {
                                file.delete();
                            }
                        } else {
                            result = true;
                            zipFileList.add(name);
                        }
                    } else {
                        LogUtils.i("trace", TAG + " [filter] do not zip");
                    }
                } catch (Exception e) {
                    LogUtils.i("trace", TAG + " [filter] Exception =" + e.toString());
                    e.printStackTrace();
                }

                return result;
            }
        });

        LogUtils.i("trace", TAG + " [filter] need to zip , fileList=" + zipFileList.toString());
        return zipFileList;
    }

    private void getAnrFile(ArrayList<String> arrayList, int anrTraceIndex)
    {
        // The handler returns a name or path for the given trace index; an empty result adds
        // nothing, and zip() skips names that don't resolve to a file.
        String content = AndroidCrashHandler.getInstance().getLastTimeAnrFile(NTCrashHunterKit.sharedKit().getContext(), InitProxy.getInstance().sUploadFilePath, anrTraceIndex);
        if (!TextUtils.isEmpty(content))
        {
            LogUtils.i("trace", TAG + " [arrayList] " + arrayList.size());
            LogUtils.i("trace", TAG + " [getAnrFile] add anr:" + content);
            arrayList.add(content);
            LogUtils.i("trace", TAG + " [arrayList] " + arrayList.size());
        }
    }
    private void getTombstoneFile(ArrayList<String> arrayList, String native_crash_str, long crashTime)
    {
        int signal = 0;
        if(!TextUtils.isEmpty(native_crash_str))
        {
            try
            {
                // The signal is the third "_" token of the marker text, for example "x_y_7" gives
                // 7; fewer tokens or a parse error leave it 0.
                String[] arr = native_crash_str.split("_");
                if(arr.length > 2)
                {
                    signal = Integer.parseInt(arr[2]);
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        // Lookup uses the signal and the crash time; an empty result leaves the list unchanged.
        String tombstone_path = AndroidCrashHandler.getInstance().getLastTimeCrashTombstone(NTCrashHunterKit.sharedKit().getContext(), InitProxy.getInstance().sUploadFilePath,signal,crashTime);
        if (!TextUtils.isEmpty(tombstone_path))
        {
            LogUtils.i("trace", TAG + " [arrayList] " + arrayList.size());
            LogUtils.i("trace", TAG + " [getLastTimeCrashTombstone] add Tombstone:" + tombstone_path);
            arrayList.add(tombstone_path);
            LogUtils.i("trace", TAG + " [arrayList] " + arrayList.size());
        }
    }

    /**
     * Puts each name in the first matching bucket, then appends all base names to every non-empty
     * bucket; buckets come out in order aci, dmp, anr, lag, main.
     */
    private ArrayList<ArrayList<String>> filterDifferentTypes(ArrayList<String> filterList) {
        LogUtils.i("trace", TAG + " [filterDifferentTypes] start");
        ArrayList<ArrayList<String>> fileList = new ArrayList<ArrayList<String>>();
        if (filterList == null || filterList.size() < 0) {
            LogUtils.i("trace", TAG + " [filterDifferentTypes] params error");
            return fileList;
        }
        // baseList collects names that match no kind, the DI file among them, and is shared into
        // every group.
        ArrayList<String> baseList = new ArrayList<String>();
        ArrayList<String> aciAraayList = new ArrayList<String>();
        ArrayList<String> dmpArrayList = new ArrayList<String>();
        ArrayList<String> anrArrayList = new ArrayList<String>();
        ArrayList<String> lagArrayList = new ArrayList<String>();
        ArrayList<String> mainArrayList = new ArrayList<String>();
        LogUtils.i("trace", TAG + " [filterDifferentTypes] mIsAppLaunch = " + mIsAppLaunch);
        for (String fileName : filterList) {
            LogUtils.i("trace", TAG + " [filterDifferentTypes] fileName = " + fileName);
            if (fileName.endsWith(ACI_FILE)) {
                LogUtils.i("trace", TAG + " [filterDifferentTypes] add to aciList, fileName = " + fileName);
                aciAraayList.add(fileName);
            }
            else if(fileName.endsWith(DMP_FILE) || fileName.endsWith(WIND_FILE) ||fileName.endsWith(RUNTIME_FILE)||fileName.endsWith(STACK_FILE)||fileName.startsWith("javaStackTrace")||fileName.contains(UUID_FILE))
            {
                LogUtils.i("trace", TAG + " [filterDifferentTypes] add to dmpList, fileName = " + fileName);
                dmpArrayList.add(fileName);
            }
            else if(fileName.endsWith(ANR_FILE) || fileName.endsWith(MESSAGE_FILE) || fileName.endsWith(TRACE_FILE))
            {
                LogUtils.i("trace", TAG + " [filterDifferentTypes] add to anrList, fileName = " + fileName);
                anrArrayList.add(fileName);
            }
            else if(((fileName.endsWith(LAG_DIR) || fileName.endsWith(MAP_FILE)) && mIsAppLaunch))
            {
                LogUtils.i("trace", TAG + " [filterDifferentTypes] add to lagList, fileName = " + fileName);
                lagArrayList.add(fileName);
            }
            else if(fileName.startsWith(MAIN_FILE))
            {
                LogUtils.i("trace", TAG + " [filterDifferentTypes] add to mainOtherList, fileName = " + fileName);
                mainArrayList.add(fileName);
            }
            else
            {
                LogUtils.i("trace", TAG + " [filterDifferentTypes] add to baseList, fileName = " + fileName);
                baseList.add(fileName);
            }
        }
        if(aciAraayList.size() != 0)
        {
            aciAraayList.addAll(baseList);
            fileList.add(aciAraayList);
        }
        if(dmpArrayList.size() != 0)
        {
            dmpArrayList.addAll(baseList);
            fileList.add(dmpArrayList);
        }
        if(anrArrayList.size() != 0)
        {
            anrArrayList.addAll(baseList);
            fileList.add(anrArrayList);
        }

        // Two entries are needed because a __lag__ folder with only its .map file counts as
        // invalid.
        if(lagArrayList.size() >= 2) //一个__lag__ 文件夹中只有一个map文件也不压缩认为是无效的
        {
            lagArrayList.addAll(baseList);
            fileList.add(lagArrayList);
        }
        if(mainArrayList.size() != 0)
        {
            mainArrayList.addAll(baseList);
            fileList.add(mainArrayList);
        }
        LogUtils.i("trace", TAG + " [filterDifferentTypes] result = " + fileList.toString());
        return fileList;
    }

    /**
     * Checks a group for validity and prunes duplicates in place. Later .di files are deleted from
     * disk and list; among main files the newest by mtime is kept and the others are deleted.
     * Returns true only when a DI file and a main file remain.
     */
    private boolean isEffective(ArrayList<String> filterList) {
        LogUtils.i("trace", TAG + " [isEffective] start");
        // Fewer than two names cannot hold both a DI file and a main file.
        if (filterList == null || filterList.size() < 2 || TextUtils.isEmpty(mUploadFilePath))
            return false;
        boolean result = true;
        boolean containDiFile = false;
        boolean containMainFile = false;
        ArrayList<String> deletedList = new ArrayList<String>();
        String lastMainFileName = "";
        long curMainFiletModifiedTime = 0;
        long lastMainFiletModifiedTime = 0;
        for (String fileName : filterList) {
            LogUtils.i("trace", TAG + " [isEffective] fileName=" + fileName);

            if (fileName.endsWith(DI_FILE)) {
                LogUtils.i("trace", TAG + " [isEffective] have di file");
                //如果含有多个文件则保留第一个.di文件
                if(containDiFile)
                {
                    // Only the first .di in list order survives; later ones are removed from disk
                    // and list, and removed from the list only if they still existed.
                    File file = new File(mUploadFilePath,fileName);
                    if(file.exists())
                    {
                        file.delete();
                        deletedList.add(fileName);
                    }
                    continue;
                }
                containDiFile = true;
            }
            //包含主要文件才可以认为有效数据才上报
            if (fileName.endsWith(ACI_FILE)||fileName.endsWith(ANR_FILE) ||fileName.endsWith(DMP_FILE) ||fileName.startsWith(MAIN_FILE)||fileName.endsWith(LAG_FILE) ||fileName.endsWith(LAG_DIR))
            {
                // Main files are .aci, .anr, .dmp, NTMAIN_, .lag and __lag__ entries; one of them
                // must be present for the group to count.
                LogUtils.i("trace", TAG + " [isEffective] have main file containMainFile=" + containMainFile);
                if (containMainFile) {
                    //处理包含多个主要文件
                    if(!fileName.endsWith(LAG_DIR))
                    {
                        File file = new File(mUploadFilePath,lastMainFileName);
                        lastMainFiletModifiedTime = file.exists()? file.lastModified() : 0;
                        file = new File(mUploadFilePath,fileName);
                        curMainFiletModifiedTime = file.exists()? file.lastModified() : 0;

                        LogUtils.i("trace", TAG + " [isEffective] curMainFiletModifiedTime=" + curMainFiletModifiedTime+ ", lastMainFiletModifiedTime=" + lastMainFiletModifiedTime);
                        // Ties and missing files favour the earlier name: for example last mtime
                        // 200 and current 100 delete the current file, while last 100 and current
                        // 200 delete the last file and make the current file the survivor.
                        if(lastMainFiletModifiedTime >= curMainFiletModifiedTime)
                        {
                            file.delete();
                            deletedList.add(fileName);
                        }
                        else
                        {
                            file = new File(mUploadFilePath,lastMainFileName);
                            file.delete();
                            deletedList.add(lastMainFileName);
                            lastMainFileName = fileName;
                        }
                    }
                }
                else
                {
                    containMainFile = true;
                    lastMainFileName = fileName;
                }
            }
        }
        //将过滤出冗余的主文件从文件列表中去除
        if(deletedList.size() > 0)
        {
            // Deferred removal, because changing filterList inside the for-each would throw
            // ConcurrentModificationException.
            filterList.removeAll(deletedList);
        }
        if (containDiFile && containMainFile)
            result = true;
        else
            result = false;
        LogUtils.i("trace", TAG + " [isEffective] effective=" + result);
        return result;
    }

    /**
     * Sets error_type and crash_time in mParamJson from the first name whose kind it recognises,
     * then returns; unmatched names such as .wind or the .di file are passed over.
     */
    private void setErrorType(ArrayList<String> fileList) {
        LogUtils.i("trace", TAG + " [setErrorType] start");
        if (fileList == null || fileList.size() <= 0 || TextUtils.isEmpty(mUploadFilePath)) {
            LogUtils.i("trace", TAG + " [setErrorType] param error");
            return;
        }

        LogUtils.i("trace", TAG + " [setErrorType] fileList =" + fileList.toString());

        try {
            // List order matters: filterDifferentTypes() puts bucket names ahead of base names, so
            // a group's own kind is usually found first.
            for (String filename : fileList) {
                LogUtils.i("trace", TAG + " [setErrorType] filename =" + filename);
                File file;
                if (filename.endsWith(ACI_FILE)) {
                    mParamJson.put("error_type", JAVA_TYPE);
                    file = new File(mUploadFilePath + "/" + filename);
                    if(file.exists())
                    {
                        mParamJson.put("crash_time", "" + file.lastModified());
                    }
                    return;
                }
                if (filename.endsWith(DMP_FILE)) {
                    mParamJson.put("error_type", JNI_TYPE);
                    file = new File(mUploadFilePath + "/" + filename);
                    if(file.exists())
                    {
                        mParamJson.put("crash_time", "" +file.lastModified());
                    }
                    return;
                }
                if (filename.endsWith(LAG_FILE)||filename.endsWith(LAG_DIR)) {
                    mParamJson.put("error_type", LAG_TYPE);
                    file = new File(mUploadFilePath + "/" + filename);
                    if(file.exists())
                    {
                        mParamJson.put("crash_time", "" + file.lastModified());
                    }
                    return;
                }
                // An explicit mErrorType beats the suffix; an NTMAIN_ name with none of the three
                // suffixes leaves any earlier error_type in mParamJson unchanged.
                if (filename.startsWith(MAIN_FILE)) {
                    if(!TextUtils.isEmpty(mErrorType))
                    {
                        mParamJson.put("error_type", mErrorType);
                    }
                    else if(filename.endsWith(OTHER_FILE) && TextUtils.isEmpty(mErrorType))
                    {
                        mParamJson.put("error_type", OTHER_TYPE);
                    }
                    else if(filename.endsWith(SCRIPT_FILE) && TextUtils.isEmpty(mErrorType))
                    {
                        mParamJson.put("error_type", SCRIPT_TYPE);
                    }
                    else if(filename.endsWith(U3D_FILE) && TextUtils.isEmpty(mErrorType))
                    {
                        mParamJson.put("error_type", U3D_TYPE);
                    }
                    file = new File(mUploadFilePath + "/" + filename);
                    if(file.exists())
                    {
                        mParamJson.put("crash_time", "" + file.lastModified());
                    }
                    return;
                }
                // ANR crash_time is taken from crashhunter_cur.di's mtime, not from the ANR file
                // itself.
                if (filename.endsWith(ANR_FILE) || filename.endsWith(TRACE_FILE)) {
                    mParamJson.put("error_type", ANR_TYPE);
                    file = new File(mUploadFilePath + "/crashhunter_cur.di");
                    if(file.exists())
                    {
                        mParamJson.put("crash_time", "" +file.lastModified());
                    }
                    return;
                }
            }
        } catch (Exception e) {
            LogUtils.i("trace", TAG + " [setErrorType] Exception=" + e.toString());
            e.printStackTrace();
        }
        return;
    }

    /**
     * With deleteAll every existing listed file goes, __lag__ dirs recursively; otherwise .di
     * files, the so-uuid file and a name equal to CFG_FILE are kept, and the rest are deleted.
     */
    private void deleteFile(ArrayList<String> fileList, boolean deleteAll) {
        LogUtils.i("trace", TAG + " [deleteFile] start");
        if (fileList == null || fileList.size() < 0 || TextUtils.isEmpty(mUploadFilePath)) {
            LogUtils.i("trace", TAG + " [deleteFile] param error");
            return;
        }
        File file = null;
        for (String fileName : fileList) {
            file = new File(mUploadFilePath, fileName);
            if (!file.exists()) {
                continue;
            }
            LogUtils.i("trace", TAG + " [deleteFile] fileName=" + fileName);
            if (deleteAll) {
                if(fileName.endsWith(LAG_DIR))
                {
                    deleteDir(file.getAbsolutePath());
                }
                else
                {
                    LogUtils.i("trace", TAG + " [deleteFile] delete file=" + fileName);
                    file.delete();
                }
            } else {
                // The DI and uuid files outlive a single group because later groups in the same
                // pass list them again.
                if (fileName.endsWith(DI_FILE) || fileName.equals(UUID_FILE) || fileName.equals(CFG_FILE)) {
                    LogUtils.i("trace", TAG + " [deleteFile] file=" + fileName + ", 该文件暂不删除");
                } else {
                    if (fileName.endsWith(LAG_DIR)) {
                        deleteDir(file.getAbsolutePath());
                    } else {
                        LogUtils.i("trace", TAG + " [deleteFile] delete file=" + fileName);
                        file.delete();
                    }
                }
            }
        }
    }

    @Override
    public Integer call() throws Exception {
        LogUtils.i("trace", TAG + " [call] start isLaunch:" + mIsAppLaunch);
        // zip() must run first; its return value decides whether there is a fresh archive to hand
        // over.
        String zipFileName = zip();
        // On launch every stored archive is dispatched; otherwise only this pass's archive is
        // sent, and nothing is sent when zip() returned "".
        if(mIsAppLaunch)
        {
            ZipProxy.getInstance().dispatch();
        }
        else
        {
            if(!TextUtils.isEmpty(zipFileName)) ZipProxy.getInstance().sendZipToUpload(zipFileName);
        }
        // Always returns 1 when it returns normally; callers get no zip result through the Future.
        return 1;
    }

    /**
     * Deletes depth-first, because a directory can be removed only once its children are gone.
     */
    public void deleteDir(String sPath) {
        LogUtils.i("trace", TAG + " [deleteDir] start");
        if(TextUtils.isEmpty(sPath))
        {
            LogUtils.w("trace", TAG + " [deleteDir] param error");
            return;
        }
        File file = new File(sPath);
        if (file.isFile()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            //无法列出子文件时直接删除
            if (files == null) {
                // A null listing means the path is missing or unreadable, so a single delete
                // attempt is all that remains.
                file.delete();
            } else {
                //递归删除目录中的子目录
                for (int i = 0; i < files.length; i++) {
                    deleteDir(files[i].getAbsolutePath());
                }
                //目录此时为空，可以删除
                file.delete();
            }
        }
    }

    public String getmUploadFilePath() {
        return mUploadFilePath;
    }

    public void setmUploadFilePath(String path)
    {
        mUploadFilePath  = path;
    }

    /**
     * 设置上报的 error_type，NTMAIN_ 文件优先使用该值
     */
    public void setErrorType(String errorType) {
        this.mErrorType = errorType;
    }

    /**
     * 获取上传路径中的所有zip文件
     */
    public ArrayList<String> getAllZipFileList() {
        // Lists every .zip as an absolute path with no age or size filtering; unlike
        // getSuitableZipFileList(), it deletes nothing.
        LogUtils.i("trace", TAG + " [getZipFileList] start");
        final ArrayList<String> zipFileList = new ArrayList<String>();
        File uploadDir = new File(mUploadFilePath);
        uploadDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                LogUtils.i("trace", TAG + " [getZipFileList] fileName = " + name);
                boolean result = false;
                if (name.endsWith(ZIP_FILE)) {
                    result = true;
                    zipFileList.add(dir.getAbsolutePath() + "/" + name);
                }
                return result;
            }
        });
        LogUtils.i("trace", TAG + " [getZipFileList] zipFileList=" + zipFileList.toString());
        return zipFileList;
    }

    /**
     * 获取上传路径中未过期且符合流量限制的zip文件，其余zip和cfg文件删除
     */
    public static ArrayList<String> getSuitableZipFileList() {
        // Walks the upload directory newest first. Any .zip or .cfg that has expired, or that
        // exceeds the carrier limit on mobile data, is deleted; the other .zip files are returned
        // as absolute paths in that order.
        LogUtils.i("trace", TAG + " [getSuitableZipFileList] start");
        final ArrayList<String> zipFileList = new ArrayList<String>();

        try {
            File uploadDir = new File(mUploadFilePath);

            File[] files = uploadDir.listFiles();
            if (files != null) {
                try {
                    // Sorts descending by mtime: a newer lhs gives -1. A sort failure is caught,
                    // and the files are still processed in listing order.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            long diff = lhs.lastModified() - rhs.lastModified();

                            return diff > 0 ? -1 : diff == 0 ? 0 : 1;
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                long carrierLimit = ConfigCore.getInstance().getmCarrierLimit();

                for (File file : files) {
                    String name = file.getName();
                    long lastModified = file.lastModified();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Whole-day age by integer division, compared with the same expiry setting as
                    // filter().
                    long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;

                    LogUtils.i("trace", TAG + " [getSuitableZipFileList] lastModified = " + lastModified
                            + ", currentTimeMillis=" + currentTimeMillis
                            + ", day=" + day
                            + ", mExpire=" + ConfigCore.getInstance().getmExpire());

                    // Size in whole KiB, for example 1500 bytes gives 1, compared with
                    // carrierLimit.
                    long length = file.length() / 1024;

                    // Connectivity is queried again for each file, so a network change mid-loop
                    // affects the remaining files.
                    boolean isConnectNet = WifiCore.getInstance().isConnectNet();
                    boolean isConnectedMobile = WifiCore.getInstance().isConnectedMobile();

                    LogUtils.i("trace", TAG + " [getSuitableZipFileList] length = " + length
                            + ", mCarrierLimit=" + carrierLimit
                            + ", isConnectNet=" + isConnectNet
                            + ", isConnectedMobile=" + isConnectedMobile);

                    // Example: with carrierLimit 500, a 600 KiB zip on mobile data is deleted,
                    // while on a non-mobile connection it is kept unless expired.
                    if (day > ConfigCore.getInstance().getmExpire() ||
                            (isConnectNet && isConnectedMobile && length > carrierLimit)) {
                        // Files of other types are neither deleted nor returned, whatever their
                        // age or size.
                        if (name.endsWith(ZIP_FILE) || name.endsWith(CFG_FILE)) {
                            //过期或超过移动网络大小限制则删除
                            LogUtils.i("trace", TAG + " [getSuitableZipFileList] file too old, file delete");
                            file.delete();
                        }
                    } else {
                        if (name.endsWith(ZIP_FILE))
                            zipFileList.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        LogUtils.i("trace", TAG + " [getSuitableZipFileList] zipFileList=" + zipFileList.toString());
        return zipFileList;
    }


    public static JSONObject getCfgFileContent(String zipPath) {
        LogUtils.i("trace", TAG + " [getCfgFileContent] start:" + zipPath);
        // Reads "<zipPath>.cfg", the sidecar that createUploadParamFile() wrote for the archive;
        // null is returned when it is missing, empty or not valid JSON.
        String cfgContent = CUtil.file2Str(zipPath + CFG_FILE);
        if (!TextUtils.isEmpty(cfgContent)) {
            try {
                return new JSONObject(cfgContent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        LogUtils.i("trace", TAG + " [getCfgFileContent] finish");
        return null;
    }

}
