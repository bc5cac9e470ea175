// Stand-in for the ijkplayer fork's IMediaPlayer (the library can't be had here): the listener
// types CCWrapper hands its player.
package tv.danmaku.cc.media.player;

import java.util.List;

public interface IMediaPlayer {
    interface onReportStatics {
        void reportHttpStatics(String jsonStr);
    }

    interface onGetVbrListListener {
        void setVbrList(List<String> list, String currentVbr);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
