/*
 * Bound service that exposes INshmGameService. Clients register receivers in a RemoteCallbackList,
 * and SendGameReady and SendGameState fan out to each receiver registered at the time of the call.
 * SendRequestToGame passes requests into Unity's GameManager as one string, and GetApiVersion
 * reports the app's versionCode. onBind hands the same stub to every client, so all clients share
 * one callback list.
 */
package com.netease;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.netease.nshmgameaidl.INshmGameService;
import com.netease.nshmgameaidl.INshmGameServiceReceiver;
import com.unity3d.player.UnityPlayer;

public class GameAidlService extends Service
{
    private final INshmGameService.Stub binder = new INshmGameService.Stub()
    {
        @Override
        public String GetApiVersion() throws RemoteException {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            // An empty string is returned when the package lookup fails.
            String versionCode = "";
            try {
                versionCode = String.valueOf(packageManager.getPackageInfo(packageName, 0).versionCode);
                Log.d("ServiceApiVersion", "Service API Version: " + versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return versionCode;
        }

        @Override
        public void SendRequestToGame(int TypeID, String RequestInfo) throws RemoteException
        {
            // TypeID 3 with RequestInfo "abc" becomes "3|abc"; the whole request reaches Unity as
            // one string argument.
            String message = Integer.toString(TypeID) + "|" + RequestInfo;
            UnityPlayer.UnitySendMessage("GameManager", "OemSendRequestToGame", message);
        }

        @Override
        public boolean RegisterReceiver(INshmGameServiceReceiver NshmGameServiceReceiver) throws RemoteException {
            callbackList.register(NshmGameServiceReceiver);
            // Returns true whatever register reports, including when the receiver was already
            // registered.
            return true;
        }

        @Override
        public void UnRegisterReceiver(INshmGameServiceReceiver NshmGameServiceReceiver) throws RemoteException {
            callbackList.unregister(NshmGameServiceReceiver);
        }

        @Override
        public void SendGameReady()
        {
            // beginBroadcast takes a snapshot of the receivers and must be paired with
            // finishBroadcast before another broadcast can begin; with no receivers, count is 0
            // and the loop is skipped.
            final int count = callbackList.beginBroadcast();
            for (int i = 0; i < count; i++) {
                INshmGameServiceReceiver broadcastItem = callbackList.getBroadcastItem(i);
                try {
                    broadcastItem.OnGameReady();
                } catch (RemoteException e) {
                    // A failing receiver is skipped, so the others are still told and the
                    // broadcast is finished.
                    Log.w("GameAidlService", "OnGameReady failed", e);
                }
            }
            callbackList.finishBroadcast();
        }

        @Override
        public void SendGameState(final String state_json)
        {
            // Same pattern as SendGameReady: the state string is passed unchanged to each receiver
            // in the snapshot.
            final int count = callbackList.beginBroadcast();
            for (int i = 0; i < count; i++) {
                INshmGameServiceReceiver broadcastItem = callbackList.getBroadcastItem(i);
                try {
                    broadcastItem.OnGameState(state_json);
                } catch (RemoteException e) {
                    Log.w("GameAidlService", "OnGameState failed", e);
                }
            }
            callbackList.finishBroadcast();
        }
    };
    
    /**
     * Receivers are matched by their binder, and entries whose process dies are dropped by the
     * list itself.
     */
    private RemoteCallbackList<INshmGameServiceReceiver> callbackList = new  RemoteCallbackList<INshmGameServiceReceiver>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
