// Stand-in for the Unity engine's UnityPlayerActivity: an Activity that makes itself Unity's
// current activity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's own activity, no UnityPlayer view is created or set as the content view.
        UnityPlayer.currentActivity = this;
    }
}
