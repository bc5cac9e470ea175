package com.netease.nshmgameaidl;

import com.netease.nshmgameaidl.INshmGameServiceReceiver;

// The game's service that OEM apps bind: requests to the game, and receivers of its state.
interface INshmGameService {
    String GetApiVersion();
    void SendRequestToGame(int TypeID, String RequestInfo);
    boolean RegisterReceiver(INshmGameServiceReceiver NshmGameServiceReceiver);
    void UnRegisterReceiver(INshmGameServiceReceiver NshmGameServiceReceiver);
    void SendGameReady();
    void SendGameState(String state_json);
}
