/*
 * Listens to every global layout of the activity's decor view and compares the visible window
 * frame with the root height, calling the listener only when the open or closed state changes.
 * attach registers the watcher, and detach must be called to stop the callbacks.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, judged from how much of the activity's window
 * stays visible (a keyboard takes more than a quarter of it).
 */
public class KeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface KeyboardListener {
        void onKeyboardVisibilityChanged(boolean isOpen);
    }

    private final View root;
    private final KeyboardListener listener;
    /**
     * Starts false, so a first layout with the keyboard closed reports nothing.
     */
    private boolean open;

    private KeyboardWatcher(View root, KeyboardListener listener) {
        this.root = root;
        this.listener = listener;
    }

    public static KeyboardWatcher attach(Activity activity, KeyboardListener listener) {
        KeyboardWatcher watcher = new KeyboardWatcher(activity.getWindow().getDecorView(), listener);
        // The view tree observer keeps the watcher, and through it the listener, until detach is
        // called.
        watcher.root.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        return watcher;
    }

    public void detach() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int height = root.getRootView().getHeight();
        // With a root 2000 px tall and 1200 px visible, 800 > 500, so the keyboard is open; with
        // 1700 px visible, 300 is not over 500, so it is closed. Small bars such as the status bar
        // stay under the quarter.
        boolean nowOpen = height - visible.height() > height / 4;
        // Repeated layouts in the same state are ignored.
        if (nowOpen != open) {
            open = nowOpen;
            listener.onKeyboardVisibilityChanged(nowOpen);
        }
    }
}
