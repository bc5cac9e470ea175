package com.netease.nshmgameaidl;

// What the game tells each app that registered with INshmGameService.
interface INshmGameServiceReceiver {
    void OnGameReady();
    void OnGameState(String state_json);
}
