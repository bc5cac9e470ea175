// Stand-in for Pixelworks' MVDView, which finds the engine's game view for the display chip (a
// device, not rebuilt here): one instance until reset.
package com.prinovik.iris.mvdlibrary;

public class MVDView {
    public static String mUnityPlayerClassName;
    public static String mGameViewName;
    private static MVDView instance;

    public static synchronized MVDView getInstance(String engineClassName) {
        if (instance == null) {
            instance = new MVDView();
        }
        return instance;
    }

    public void reset() {
        synchronized (MVDView.class) {
            instance = null;
        }
    }
}
