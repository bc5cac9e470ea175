/*
 * Hosts the Unity player and forwards Android lifecycle, intent, result, permission and
 * configuration callbacks to the GamerInterface that onCreate gets from SdkU3d.getInst(), so the
 * SDK receives them in the same order the activity does. Before the superclass's onCreate runs,
 * the activity copies a boot-args asset into its files directory once and may switch off
 * UnityPlayer.mTransLate. After it, the activity initializes Rt, calls onProtocolFinish(0), stores
 * the static instance behind getAssetManager, and creates the SDK. The push client and LebianSdk
 * are reached only by reflection, so if either is absent the activity just prints a stack trace.
 */
package com.lanbeno.nshm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.netease.CTT1.ScreenShot;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkU3d;
import com.netease.ntunisdk.uas.r.Rt;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class NSHMActivity extends UnityPlayerActivity {
    private static final String TAG = "NSHMActivity";

    /**
     * Set in onCreate only after super.onCreate, so getAssetManager called before then
     * dereferences null.
     */
    private static Activity instance;

    /**
     * Stays null if SdkU3d.getInst() throws, and then every forwarding callback below skips the
     * SDK.
     */
    private GamerInterface sdkU3d;

    static {
        // Loaded when the class is initialized, before any instance exists; if the library is
        // missing, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("androidmainruns");
    }

    public static AssetManager getAssetManager() {
        return instance.getAssets();
    }

    /**
     * Shared by all init calls and cleared only after both handleOnStart and handleOnResume
     * succeed, so an attempt that throws is repeated on the next init.
     */
    private static boolean isFirstInit = true;

    public static void init() {
        // The work is posted to the UI thread and init returns at once. SdkU3d.init() runs on
        // every call, but the start/resume replay runs only while isFirstInit is true.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkU3d.init();
                if (isFirstInit) {
                    try {
                        // Start is replayed before resume to keep the lifecycle order for the SDK
                        // instance.
                        SdkU3d.getInst().handleOnStart();
                        SdkU3d.getInst().handleOnResume();
                        isFirstInit = false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Copies the asset BootData/unity_internal_init_args to a hidden file in getFilesDir(), only
     * when that file does not yet exist, so an existing copy is never overwritten. Each line read
     * is written in UTF-8 followed by the system line separator, so the last line always ends with
     * one. Any exception is printed and swallowed.
     */
    private void copyBootData() {
        try {
            OutputStream outputStream = null;
            String initFile = getFilesDir() + "/.unity_internal_init_args";
            File file = new File(initFile);
            if (!file.exists()) {
                Log.d("nshm", "InitFile--> copy init boot data file to  [" + initFile + "]");
                // The target is created before the asset is opened, so when the asset is absent an
                // empty file is left behind and later launches skip the copy because the file
                // exists.
                file.createNewFile();
                outputStream = new FileOutputStream(file);

                InputStream inputStream;
                try {
                    inputStream = getAssets().open("BootData/unity_internal_init_args");
                } catch (Exception e) {
                    Log.d("nshm", "no builtin init file");
                    outputStream.close();
                    return;
                }
                String buf;
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                while ((buf = r.readLine()) != null) {
                    outputStream.write(buf.getBytes(StandardCharsets.UTF_8));
                    outputStream.write(System.getProperty("line.separator").getBytes());
                }
                r.close();
                inputStream.close();
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the args file is already on disk when the superclass's
        // onCreate runs.
        copyBootData();

        try {
            // Only the presence of noTranslate.bin matters; its contents are never read. If
            // getExternalFilesDir returns null, the NullPointerException lands in the empty catch
            // and mTransLate is left as it was.
            String noTranslatePath = getExternalFilesDir("").getAbsolutePath() + "/noTranslate.bin";
            File noTranslateFile = new File(noTranslatePath);
            if (noTranslateFile.exists()) {
                UnityPlayer.mTransLate = false;
            }
        } catch (Exception e) {
        }

        super.onCreate(savedInstanceState);

		Rt.initRt(this);

		// Type 0 passes the check in onProtocolFinish, so privacy is marked as checked on every
		// create.
		onProtocolFinish(0);

		instance = this;

        Log.e("NSHMActivity", "init SdkU3dearly");
        try {
            Log.e("NSHMActivity", "init SdkU3d");
            // The handle is stored before handleOnCreate, so if handleOnCreate throws, the later
            // callbacks still forward to it.
            sdkU3d = SdkU3d.getInst();
            sdkU3d.handleOnCreate(savedInstanceState);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.e("NSHMActivity", "before init channel SDK");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real finish from a destroy the system triggers, such as
        // recreation on a configuration change. Only a real finish destroys the SDK instance and
        // ends the process with System.exit(0).
        if (isFinishing()) {
            Log.i("NSHMActivity", "application onDestroy");
            SdkU3d.destroyInst();
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        // Each forwarding callback calls super first and then the SDK if it exists. Only
        // IllegalArgumentException is caught, so other runtime exceptions from the SDK propagate.
        super.onPause();
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnPause();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnResume();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            // The static setOnFront(boolean) is looked up and invoked with a null receiver. It is
            // passed true here and false in onStop, marking the foreground period. Any reflection
            // failure, including a missing class, is printed and ignored.
            Class<?> pushU3dClass = Class.forName("com.netease.pushclient.PushU3d");
            Method setOnFrontMethod = pushU3dClass.getMethod("setOnFront", new Class[]{boolean.class});
            setOnFrontMethod.invoke(null, new Object[]{true});
            Log.d(TAG, "setOnFront:" + true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnRestart();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnStop();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            Class<?> pushU3dClass = Class.forName("com.netease.pushclient.PushU3d");
            Method setOnFrontMethod = pushU3dClass.getMethod("setOnFront", new Class[]{boolean.class});
            setOnFrontMethod.invoke(null, new Object[]{false});
            Log.d(TAG, "setOnFront:" + false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnStart();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnNewIntent(intent);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            Class<?> pushU3dClass = Class.forName("com.netease.pushclient.PushU3d");
            Method onNewIntentMethod = pushU3dClass.getMethod("handleOnNewIntent", new Class[]{Context.class, Intent.class});
            // Passes the application context rather than the activity to the static
            // handleOnNewIntent(Context, Intent).
            onNewIntentMethod.invoke(null, new Object[]{getApplicationContext(), intent});
            Log.d(TAG, "PushU3d Exist:" + true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnSaveInstanceState(outState);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnWindowFocusChanged(hasFocus);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen recorder's media projection request answers here.
        ScreenShot.onActivityResultStatic(requestCode, resultCode, data);
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnActivityResult(requestCode, resultCode, data);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnBackPressed();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (sdkU3d != null) {
                sdkU3d.handleOnConfigurationChanged(newConfig);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only types 0 and 1 act; any other value only logs. getDeclaredMethod finds setPrivacyChecked
     * only if LebianSdk declares it itself, not if it inherits it. The Application is passed as
     * its argument, and reflection failures are printed and ignored.
     */
    public void onProtocolFinish(int type) {
        Log.e("NSHMActivity", "init SdkU3d finish1" + type);
        if (type == 1 || type == 0) {
            Log.e("NSHMActivity", "init SdkU3d finish2");
            try {
            Class<?> cls = Class.forName("com.excelliance.lbsdk.LebianSdk");
            Method setPrivacyCheckedMethod = cls.getDeclaredMethod("setPrivacyChecked", new Class[]{Application.class});
            setPrivacyCheckedMethod.invoke(cls, getApplication());
                Log.e("NSHMActivity", "init SdkU3d finish3");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        Log.d("NSHMActivity", "onRequestPermissionsResult...requestCode="+requestCode);
        // The SDK, when it was created, is told before the states are stored. Every requested
        // permission name is then stored as false whatever grantResults holds (asked once, as
        // PermissionUtils.HasFirstGetPermission reads it), and write failures are ignored.
        if (sdkU3d != null) {
            sdkU3d.handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        //记录用户授权状态
        try{
            // Activity.getPreferences uses a file named after this activity class, so these flags
            // are separate from other activities' preferences.
            android.content.SharedPreferences sp =this.getPreferences(MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = sp.edit();
            for (String name : permissions) {
                editor.putBoolean(name,false);
            }
            editor.apply();
        }catch (Exception ex){
        }
        // The superclass is called last, after the SDK has been told and the flags have been
        // queued.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
