/*
 * Wraps an IjkMediaPlayer held in m_Player behind Unity-facing calls for playback, pause, seek,
 * volume, speed, looping, bitrate lists and hardware-decode settings. Subclasses implement
 * InitPlayer; InitInternal and AddListener then work on the m_Player it leaves behind. SetInfo
 * only stores the source, player info and flags, and Play later picks one of several start paths
 * from them. Every accessor checks m_Player for null and returns a neutral value such as 0, -1,
 * false or an empty string. Stop releases the player and clears the field, so calls do nothing
 * until a player is set again.
 */
package com.netease.l10.cc;

import android.util.Log;

import com.EasyMovieTexture.EasyMovieTexture;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import tv.danmaku.cc.media.player.IMediaPlayer;
import tv.danmaku.cc.media.player.IjkMediaPlayer;

public abstract class CCWrapper extends EasyMovieTexture {
    /**
     * Shared by all instances. Each constructor takes the next value, so several players get
     * distinct codes.
     */
    private static int codeGenerate = 0;


    protected IjkMediaPlayer m_Player = null;
    private boolean m_HardwareDecode = true;
    private String m_Agent = "";
    private boolean m_IsFromAssets = false;
    private int m_ErrorCode = 0;
    //播放结果（是否出错）
    private int m_PlayResult = 0;
    private boolean m_UseStreamingRead = false;

    protected int code = 0;
    protected boolean m_EnableRenderSurface = true;

    public CCWrapper() {
        // 支持多播放器，获得视频解码句柄code
        if (codeGenerate == Integer.MAX_VALUE)
            codeGenerate = 0;
        // When the counter has reached Integer.MAX_VALUE it is reset first, so the next code is 1
        // instead of overflowing to a negative value.
        code = ++codeGenerate;
    }

    protected void AddListener() {
        if (m_Player == null)
            return;
        new IMediaPlayer.onReportStatics() {
            @Override
            public native void reportHttpStatics(String jsonStr);
        };
        // Joins every bitrate name with a trailing comma, e.g. ["hd","sd"] gives "hd,sd,". A null
        // list yields an empty string, and the result is cached for GetVbrList.
        IMediaPlayer.onGetVbrListListener listener = new IMediaPlayer.onGetVbrListListener() {
            @Override
            public void setVbrList(List<String> list, String str_current_vbr) {
                StringBuilder sb = new StringBuilder("");
                if (list != null) {
                    for (int i = 0; i < list.size(); ++i) {
                        sb.append(list.get(i));
                        sb.append(",");
                    }
                }
                m_VbrList = sb.toString();
            }
        };
        m_Player.setOnGetVbrListListener(listener);
        // Any player error is forwarded to the Unity object CCPlayer as a VideoError message with
        // an empty payload. Returning false reports the error as not handled by this listener.
        IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                UnityPlayer.UnitySendMessage("CCPlayer", "VideoError", "");
                return false;
            }
        };
        m_Player.setOnErrorListener(errorListener);
    }

    public int GetCurrentTexture() {
        if (m_Player != null)
            return m_Player.getTextureName();
        return -1;
    }

    public long GetCurrentTime() {
        if (m_Player != null)
            return m_Player.getCurrentPosition();
        return 0;
    }

    public boolean GetHardwareDecode() {
        // With the render surface enabled, the stored flag is returned as is. Otherwise hardware
        // decode counts only if it was requested and the subclass names a preferred H.264 decoder.
        if (m_EnableRenderSurface == true)
            return m_HardwareDecode;
        else {
            if (m_HardwareDecode == true && GetPreferH264Decoder() != null)
                return true;
            else
                return false;
        }
    }

    public boolean GetIsMediaCodec() {
        if (m_Player != null)
            return m_Player.isMediaCodec();
        return false;
    }

    protected abstract String GetPreferH264Decoder();

    public String GetVbrList() {
        if (m_VbrList == null)
            return "";
        return m_VbrList;
    }

    public String GetVbrName() {
        if (m_Player != null)
            return m_Player.getCurrentPlayVbr();
        return "";
    }

    public long GetWholeTime() {
        if (m_Player != null)
            return m_Player.getDuration();
        return 0;
    }

    /**
     * m_Player is dereferenced here without a null check, so it must already be set. This must
     * also run after SetInfo if enableRenderSurface is to take effect.
     */
    protected void InitInternal() {
        //支持高速seek
        m_Player.setOption(4, "enable-accurate-seek", 0L);

        // The render surface is switched on only when both the surface flag and the
        // hardware-decode flag are true.
        if (m_EnableRenderSurface == true && m_HardwareDecode == true)
            m_Player.setRenderSurfaceEnabled(m_EnableRenderSurface);
    }

    public abstract void InitPlayer();

    public boolean IsError() {
        // A nonzero start result from the last Play counts as an error. It stays 0 before any
        // Play.
        return m_PlayResult != 0;
    }

    public boolean IsPlaying() {
        if (m_Player != null)
            return m_Player.isPlaying();
        return false;
    }

    public void MuteAudio(boolean b) {
        if (m_Player != null) {
            if (b)
                m_Player.setMuted(1);
            else
                m_Player.setMuted(0);
        }
    }

    @Override
    public void Pause() {
        if (m_Player != null) {
            m_Player.pause();
            // Pause also mutes and Resume unmutes, so a MuteAudio(true) made before Pause is
            // undone by Resume.
            m_Player.setMuted(1);
        }
    }

    public void Play() {
        if (m_Player == null) {
            Log.d("ccplayer", "播放器没有初始化");
            return;
        }

        // Playback that is already running is stopped first, so the new start replaces it.
        if (m_Player.isPlaying()) {
            m_Player.stop();
        }

        // Without a src, the bare URL is played: from the app assets when m_IsFromAssets is set,
        // and through StartPlayFromAssets2 when streaming read is also on. The user agent applies
        // only on this path. With a src, the full player info from SetInfo goes to StartPlay.
        if (m_Src == null || m_Src.length() == 0) {
            if (m_Agent != null && m_Agent.length() != 0) {
                m_Player.setAvFormatOption("user-agent", m_Agent);
            }
            if (m_IsFromAssets) {
                if (m_UseStreamingRead) {
                    m_PlayResult = m_Player.StartPlayFromAssets2(UnityPlayer.currentActivity.getAssets(), m_Url);
                } else {
                    m_PlayResult = m_Player.StartPlayFromAssets(UnityPlayer.currentActivity.getAssets(), m_Url);
                }
            } else {
                m_PlayResult = m_Player.StartPlay(m_Url);
            }
        } else {
            m_PlayResult = m_Player.StartPlay(m_Url, m_Src, m_Urs, m_GameUid, m_Sid, m_StrVbr, m_StrLogExtraInfo, m_IsFree);
        }

    }

    public void Resume() {
        if (m_Player != null) {
            m_Player.start();
            m_Player.setMuted(0);
        }
    }

    public void Seek(float f) {
        if (m_Player != null) {
            // f is a fraction of the duration. With a duration of 120000, Seek(0.5f) seeks to
            // 60000.
            m_Player.seekTo((long) (m_Player.getDuration() * f));
        }
    }

    public void SetHardwareDecode(boolean hardware_decode) {
        m_HardwareDecode = hardware_decode;
    }

    private String m_Url;
    private String m_Src;

    //player info
    private String m_Urs;
    private long m_GameUid;
    private String m_Sid;
    private String m_StrVbr;
    private String m_StrLogExtraInfo;
    private boolean m_IsFree;

    /**
     * Only stores values. Nothing reaches the player until Play or, for enableRenderSurface,
     * InitInternal and GetHardwareDecode.
     */
    public void SetInfo(String url, String src, String urs, long gameUid, String sid, String vbr, String logExtraInfo, boolean isFree, String inputAgent, boolean isFromAssets, boolean useStreamingRead, boolean enableRenderSurface) {
        m_Url = url;
        m_Src = src;
        //player info
        m_Urs = urs;
        m_GameUid = gameUid;
        m_Sid = sid;
        m_StrVbr = vbr;
        m_StrLogExtraInfo = logExtraInfo;
        m_IsFree = isFree;
        m_Agent = inputAgent;
        m_IsFromAssets = isFromAssets;
        m_UseStreamingRead = useStreamingRead;
        m_EnableRenderSurface = enableRenderSurface;
    }

    public void SetLoop(boolean b) {
        if (m_Player != null) {
            // The mapping is inverted: looping passes 0 and no looping passes 1.
            if (b)
                m_Player.setLoopLocalFileNumber(0);
            else
                m_Player.setLoopLocalFileNumber(1);
        }
    }

    @Override
    public void SetSpeed(float s) {
        if (m_Player != null) {
            m_Player.setSpeed(s);
        }
    }

    @Override
    public void SetVolume(float v) {
        if (m_Player != null) {
            m_Player.setVolume(v, v);
        }
    }

    @Override
    public void Stop() {
        if (m_Player != null) {
            if (m_Player.isPlaying()) {
                m_Player.stopPlay();
            }
            // The player is released even when it is not playing, and the field is then cleared.
            m_Player.release();
            m_Player = null;
        }
    }

    /**
     * Written only by the bitrate-list listener installed in AddListener.
     */
    private String m_VbrList = "";
}
