/*
 * Client side of the bound GameAidlService. Binding is asynchronous: TryBindGameAIDlService only
 * starts it. Later, gameServiceConnection stores the interface, links mDeathRecipient and
 * registers iGameServiceReceiver. SendGameReady and SendGameState forward to the service only
 * while iGameService is set; before connection or after teardown they do nothing. DestoryService
 * and binderDied both unregister the receiver and clear iGameService.
 */
package com.netease;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.netease.nshmgameaidl.INshmGameService;
import com.netease.nshmgameaidl.INshmGameServiceReceiver;
import com.unity3d.player.UnityPlayer;

public class GameAidlMgr
{
    /**
     * Set in onServiceConnected and cleared by DestoryService or binderDied; while it is null, no
     * call reaches the service.
     */
    private INshmGameService iGameService;
    private static String debugTag ="nshm_game_service";
    public boolean TryBindGameAIDlService()
    {
        //bind game service
        Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), GameAidlService.class);
        // The result tells only whether binding was started; BIND_AUTO_CREATE creates the service
        // if needed, and sends made before onServiceConnected are dropped.
        return UnityPlayer.currentActivity.bindService(intent, gameServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void DestoryService(){
        // The receiver is unregistered only when the binder is still alive; iGameService is
        // cleared either way.
        if(iGameService != null)
        {
            if (iGameService.asBinder().isBinderAlive()) {
                try {
                    iGameService.UnRegisterReceiver(iGameServiceReceiver);
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            iGameService = null;
        }
        // Unbinds even when iGameService was already null, for example after the binder died.
        UnityPlayer.currentActivity.unbindService(gameServiceConnection);
    }

    public void SendGameReady()
    {
        if (iGameService != null) {
            Log.d(debugTag, "Can SendGameReady From server Enter");
            try {
                iGameService.SendGameReady();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void SendGameState(String str_json)
    {
        if(iGameService != null){
            Log.d(debugTag, "Can SendGameState From server Enter");
            try{
                iGameService.SendGameState(str_json);
            }catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its callbacks only log. The same instance is passed to register and unregister, so the
     * service's callback list can match it when it is removed.
     */
    private INshmGameServiceReceiver iGameServiceReceiver  = new INshmGameServiceReceiver.Stub() {
        @Override
        public void OnGameReady() {
            Log.d(debugTag, "nshm OnGameReady");
        }

        @Override
        public void OnGameState(String state_json) {
            Log.d(debugTag, "nshm OnGameState");
        }
    };

    private ServiceConnection gameServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(debugTag, "gameServiceConnection_game");
            iGameService = INshmGameService.Stub.asInterface(service);
            try {
                Log.d(debugTag, "gameServiceConnection_game_enter");
                // If linking throws, RegisterReceiver is skipped, but iGameService stays set, so
                // sends still go through.
                iGameService.asBinder().linkToDeath(mDeathRecipient, 0);
                iGameService.RegisterReceiver(iGameServiceReceiver);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // DestoryService may already have cleared the field, in which case there is nothing to
            // unregister or unlink.
            if(iGameService == null)
                return;
            try {
                iGameService.UnRegisterReceiver(iGameServiceReceiver);
            }catch (RemoteException e)
            {
                e.printStackTrace();
            }
            // Unlinks the same recipient that onServiceConnected linked; later calls are dropped
            // until the service connects again.
            iGameService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            iGameService = null;
        }
    };
}
