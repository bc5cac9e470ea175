/*
 * Tests ZipCore, which gathers crash files from the upload folder into zip archives, each
 * described by a cfg holding its error type, and sends them to a local CrashReportServer. setUp
 * initialises the crash kit, points ZipCore at InitProxy.sUploadFilePath, adds engine and resource
 * versions and a signal to the kit's params, and sets the upload URL, a 7-day expiry and a carrier
 * limit, with no active network. Each test writes files, runs call() once, and compares the
 * uploads' zip entries and query parameters with what is left in the folder.
 */
package com.netease.androidcrashhandler.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.server.CrashReportServer;
import com.netease.androidcrashhandler.wifi4g.WifiCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipCoreTest {
    /**
     * Milliseconds in one day, used to date files into the past.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private CrashReportServer server;
    private File dir;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NTCrashHunterKit.sharedKit().init(context);
        dir = new File(InitProxy.sUploadFilePath);
        // A throwaway instance sets the upload path; the instances the tests create later use it
        // without setting it again.
        new ZipCore().setmUploadFilePath(dir.getAbsolutePath());
        JSONObject params = NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson();
        params.put("engine_version", "1.2").put("res_version", "5").put("signal", "3");
        // Port 0 lets the server pick a free port, and its url() becomes the upload address.
        server = new CrashReportServer(0);
        ConfigCore.getInstance().setmUploadUrl(server.url());
        ConfigCore.getInstance().setmExpire(7);
        ConfigCore.getInstance().setmCarrierLimit(1024);
        // There is no active network at the start; tests that need one set it themselves.
        network(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File file(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private void network(NetworkInfo info) {
        // Sets what ConnectivityManager reports as the active network; null means there is none.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Entry names are sorted afterwards, so comparisons do not depend on the order inside
            // the zip.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * Finds a key in the upload's query string and URL-decodes its value. A missing key gives
     * null, which is how an absent parameter is checked.
     */
    private static String param(CrashReportServer.Upload upload, String key) throws Exception {
        for (String pair : upload.query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key)) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    private TreeSet<String> left() {
        return new TreeSet<>(Arrays.asList(dir.list()));
    }

    @Test
    public void packsOneZipPerGroupAndUploadsTheNewest() throws Exception {
        // One folder holds two groups, a Unity error (the NTMAIN files) and a Java exception
        // (err.aci), while the di and so_uuids files are shared.
        file("crashhunter_cur.di", "{}");
        file("err.aci", "java.lang.RuntimeException");
        file("ntunisdk_so_uuids", "uuids");
        file("NTMAIN_1.u3d", "unity");
        File old = file("NTMAIN_0.u3d", "older");
        // Of the two NTMAIN files, only the newer one, dated a minute later, goes into the upload.
        old.setLastModified(System.currentTimeMillis() - 60000);
        ZipCore core = new ZipCore();
        // The pipe key given here shows up in crashhunter_cur.di as filter_pipe after the call.
        core.setExtensionInfos(new JSONObject().put("pipe", 1));

        core.call();

        assertEquals(1, server.uploads.size());
        CrashReportServer.Upload upload = server.uploads.get(0);
        assertEquals(Arrays.asList("NTMAIN_1.u3d", "crashhunter_cur.di"), entries(upload.zip));
        assertEquals("U3D_ERROR", param(upload, "error_type"));
        // client_v joins engine_version and res_version as 1.2(5), while the signal set in setUp
        // is not sent for this error type.
        assertEquals("1.2(5)", param(upload, "client_v"));
        assertEquals(null, param(upload, "signal"));
        // The Java exception group stays packed beside its cfg; its sources are gone, di and
        // so_uuids stay.
        TreeSet<String> left = left();
        // Four names remain: di and so_uuids, the Java group's zip, and one more file; neither
        // NTMAIN file is among them.
        assertEquals(4, left.size());
        assertTrue(left.containsAll(Arrays.asList("crashhunter_cur.di", "ntunisdk_so_uuids")));
        String zip = left.stream().filter(n -> n.endsWith(".zip")).findFirst().get();
        JSONObject cfg = ZipCore.getCfgFileContent(new File(dir, zip).getAbsolutePath());
        assertEquals("ANDROID_JAVA_EXCEPTION", cfg.getString("error_type"));
        assertEquals(Arrays.asList("crashhunter_cur.di", "err.aci"),
                entries(Files.readAllBytes(new File(dir, zip).toPath())));
        assertTrue(new String(Files.readAllBytes(new File(dir, "crashhunter_cur.di").toPath())).contains("filter_pipe"));
        // Every file that was packed is closed again.
        String packed = dir.toPath().toRealPath().toString();
        // Every descriptor that this process has open is listed through /proc/self/fd. None may
        // point into the upload folder, whose real path is used because the links resolve to real
        // paths.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                assertFalse(target, target.startsWith(packed));
            } catch (NoSuchFileException listing) {
                // The descriptor that listed the folder, closed since.
            }
        }
    }

    @Test
    public void groupsWithoutAMainFileAreSkipped() throws Exception {
        file("crashhunter_cur.di", "{}");
        // main.stack has no main file beside it, so nothing is packed or uploaded and both files
        // stay in place.
        file("main.stack", "no dump beside it");
        ZipCore core = new ZipCore();
        core.setExtensionInfos(new JSONObject());
        core.call();
        assertEquals(0, server.uploads.size());
        assertEquals(new TreeSet<>(List.of("crashhunter_cur.di", "main.stack")), left());
    }

    @Test
    public void nativeCrashMarkerWithoutDumpIsReportedAsOther() throws Exception {
        file("crashhunter_cur.di", "{}");
        file("native_crash.dmp", "a_b_11");
        file("javaStackTrace.txt", "stack");
        ShadowActivityManager am = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // The exit record is a native crash with status 11, dated one second ahead and carrying a
        // trace.
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11)
                .setTimestamp(System.currentTimeMillis() + 1000)
                .setTraceInputStream(new ByteArrayInputStream("tombstone".getBytes())).build());
        ZipCore core = new ZipCore();
        core.setExtensionInfos(new JSONObject());

        core.call();

        CrashReportServer.Upload upload = server.uploads.get(0);
        // Such a crash is sent as OTHER with the source crash_without_dump_file. The third sorted
        // zip entry is the trace, saved under a tombstone_ prefix, and the di gains a time field.
        assertEquals("OTHER", param(upload, "error_type"));
        assertEquals("crash_without_dump_file", param(upload, "error_source"));
        List<String> names = entries(upload.zip);
        assertEquals(3, names.size());
        assertTrue(names.get(2), names.get(2).startsWith("tombstone_"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "crashhunter_cur.di").toPath())).contains("\"time\""));
    }

    @Test
    public void launchPacksThePreviousSessionAndDispatchesEveryZip() throws Exception {
        // With launch set, the pre di brings the previous session's ANR file into a zip, and the
        // leftover 100.zip is sent as well, typed by its own cfg.
        file("crashhunter_pre.di", "{}");
        file("crashhunter_cur.di", "{}");
        file("old.anr", "anr");
        file("100.zip", "leftover");
        file("100.zip.cfg", "{\"error_type\":\"LAG\"}");
        ZipCore core = new ZipCore();
        core.setIsAppLaunch(true);

        core.call();

        assertEquals(2, server.uploads.size());
        List<String> types = new ArrayList<>();
        for (CrashReportServer.Upload upload : server.uploads) {
            types.add(param(upload, "error_type"));
        }
        types.sort(null);
        assertEquals(Arrays.asList("ANDROID_ANR", "LAG"), types);
        // After both uploads only the current di remains, so the pre di, the zips, their cfgs and
        // the ANR file are all gone.
        assertEquals(new TreeSet<>(List.of("crashhunter_cur.di")), left());
    }

    @Test
    public void expiredFilesAndZipsOverTheCarrierLimitAreDeleted() throws Exception {
        file("crashhunter_cur.di", "{}");
        // Nine days back lies past the 7-day expiry set in setUp, so call() deletes this file.
        file("stale.aci", "x").setLastModified(System.currentTimeMillis() - 9 * DAY);
        file("1.zip", "small");
        // 2.zip holds 5 KiB, while 1.zip holds five bytes, measured against a carrier limit that
        // is lowered to 2 below.
        byte[] big = new byte[5 * 1024];
        try (FileOutputStream out = new FileOutputStream(new File(dir, "2.zip"))) {
            out.write(big);
        }
        ConfigCore.getInstance().setmCarrierLimit(2);
        ZipCore core = new ZipCore();
        core.setExtensionInfos(new JSONObject());
        core.call();
        assertFalse(left().contains("stale.aci"));

        network(connected(ConnectivityManager.TYPE_MOBILE));
        // On a mobile network only the zip within the limit is offered, and the same call deletes
        // 2.zip.
        assertEquals(List.of(new File(dir, "1.zip").getAbsolutePath()), ZipCore.getSuitableZipFileList());
        assertFalse(left().contains("2.zip"));
    }

    @Test
    public void wifiCoreReadsTheNetworkFromTheModule() {
        // WifiCore reads the active network set through the ConnectivityManager shadow: none at
        // first, then mobile, then wifi, with each flag following the type.
        WifiCore wifi = WifiCore.getInstance();
        assertFalse(wifi.isConnectNet());
        network(connected(ConnectivityManager.TYPE_MOBILE));
        assertTrue(wifi.isConnectNet());
        assertTrue(wifi.isConnectedMobile());
        assertFalse(wifi.isConnectedWifi());
        network(connected(ConnectivityManager.TYPE_WIFI));
        assertTrue(wifi.isConnectedWifi());
        assertFalse(wifi.isConnectedMobile());
    }
}
