/*
 * Bridges Android's thermal and sustained-performance queries to Unity. Each method gets
 * PowerManager from UnityPlayer's current activity and acts only on API level Q or later. Below Q
 * the getters return -1 or false and the listener methods do nothing.
 * AddThermalStatusChangeListener and RemoveThermalStatusChangeListener share the listener field,
 * so a remove undoes the listener stored by the last add.
 */
package com.netease;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidThermal
{
    /**
     * Null until the first add on Q or later; the remove method does not clear it.
     */
    private PowerManager.OnThermalStatusChangedListener listener;

    public void AddThermalStatusChangeListener()
    {
        Activity context = UnityPlayer.currentActivity;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Each call replaces the stored listener, after removing the one it replaces, so one
            // listener at most is registered.
            if (listener != null)
            {
                powerManager.removeThermalStatusListener(listener);
            }
            listener = new PowerManager.OnThermalStatusChangedListener()
            {
                @Override
                public void onThermalStatusChanged(int i)
                {
                    Log.i("cy === StatusChanged: ", String.valueOf(i));
                    // The status integer travels as a decimal string, for example "3", to
                    // GameManager's AndroidThermalCallback method, so the Unity side receives text
                    // and not a number.
                    UnityPlayer.UnitySendMessage("GameManager", "AndroidThermalCallback", String.valueOf(i));
                }
            };
            powerManager.addThermalStatusListener(listener);
            Log.i("=== AddThermalListener", "1212");
        }
    }

    public int GetCurrentThermalStatus()
    {
        Activity context = UnityPlayer.currentActivity;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Stays -1 only when the API level is below Q, where the query is not made.
        int result = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            result = pm.getCurrentThermalStatus();
        }
        return result;
    }

    public boolean IsSustainedPerformanceModeSupport()
    {
        Activity context = UnityPlayer.currentActivity;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Stays false below Q, so callers cannot tell "unsupported" apart from "too old to ask".
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            result = pm.isSustainedPerformanceModeSupported();
        }
        return result;
    }

    public void RemoveThermalStatusChangeListener()
    {
        Activity context = UnityPlayer.currentActivity;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Removes whatever listener the last add stored; the field keeps that value
            // afterwards.
            powerManager.removeThermalStatusListener(listener);
        }
    }
}
