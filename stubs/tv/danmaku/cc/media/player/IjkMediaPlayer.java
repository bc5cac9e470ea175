// Stand-in for the ijkplayer fork's IjkMediaPlayer (the library can't be had here): the members
// CCWrapper and the background players call, handing the playing to android.media.MediaPlayer.
// Frames go to a SurfaceTexture on the texture name the renderer gives; the fork's own software
// decoding into a 2D texture is not reproduced. StartPlay with a stream's parameters plays its
// url and reports the one bitrate given.
package tv.danmaku.cc.media.player;

import android.app.ActivityThread;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    private final MediaPlayer player = new MediaPlayer();
    private final Map<String, Long> options = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private onGetVbrListListener vbrListener;
    private boolean looping;
    private boolean muted;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private String currentVbr = "";
    private int textureName;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public void setOption(int category, String name, long value) {
        // The category is ignored and only the name and value are kept, unlike ijkplayer, which
        // sets the option in the category given (format, codec, sws or player). Here the options
        // change nothing about playback, and only isMediaCodec reads them back.
        options.put(name, value);
    }

    public void setAvFormatOption(String name, String value) {
        headers.put(name, value);
    }

    /** Frames always go to the SurfaceTexture here, whatever is asked. */
    public void setRenderSurfaceEnabled(boolean enabled) {
    }

    public boolean isMediaCodec() {
        Long mediacodec = options.get("mediacodec");
        return mediacodec != null && mediacodec != 0;
    }

    public void setOnGetVbrListListener(onGetVbrListListener listener) {
        vbrListener = listener;
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }

    /** Frames go to a SurfaceTexture on this GL texture name. */
    public void setSurfaceTexture(int textureName) {
        this.textureName = textureName;
        surfaceTexture = new SurfaceTexture(textureName);
        surface = new Surface(surfaceTexture);
        player.setSurface(surface);
    }

    public int getTextureName() {
        return textureName;
    }

    /** Latches the newest frame into the texture; on the render thread. */
    public void updateTexImage() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public int StartPlay(String url) {
        try {
            player.reset();
            if (!headers.isEmpty() && url.startsWith("http")) {
                player.setDataSource(ActivityThread.currentApplication(), Uri.parse(url), headers);
            } else {
                player.setDataSource(url);
            }
            return prepareAndStart();
        } catch (Exception e) {
            Log.w(TAG, "StartPlay " + url, e);
            return -1;
        }
    }

    public int StartPlay(String url, String src, String urs, long gameUid, String sid, String vbr,
                         String logExtraInfo, boolean isFree) {
        currentVbr = vbr == null ? "" : vbr;
        if (vbrListener != null) {
            vbrListener.setVbrList(Collections.singletonList(currentVbr), currentVbr);
        }
        return StartPlay(url);
    }

    public int StartPlayFromAssets(AssetManager assets, String name) {
        try (AssetFileDescriptor afd = assets.openFd(name)) {
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return prepareAndStart();
        } catch (Exception e) {
            Log.w(TAG, "StartPlayFromAssets " + name, e);
            return -1;
        }
    }

    public int StartPlayFromAssets2(AssetManager assets, String name) {
        return StartPlayFromAssets(assets, name);
    }

    private int prepareAndStart() throws Exception {
        player.setLooping(looping);
        applyVolume();
        player.prepare();
        player.start();
        return 0;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public String getCurrentPlayVbr() {
        return currentVbr;
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void stopPlay() {
        player.stop();
    }

    public void release() {
        player.release();
        if (surfaceTexture != null) {
            surface.release();
            surfaceTexture.release();
        }
    }

    public void seekTo(long ms) {
        player.seekTo((int) ms);
    }

    /** 0 plays the file over and over, 1 plays it once. */
    public void setLoopLocalFileNumber(int number) {
        looping = number == 0;
        player.setLooping(looping);
    }

    public void setSpeed(float speed) {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        applyVolume();
    }

    public void setMuted(int mute) {
        muted = mute != 0;
        applyVolume();
    }

    private void applyVolume() {
        player.setVolume(muted ? 0f : leftVolume, muted ? 0f : rightVolume);
    }
}
