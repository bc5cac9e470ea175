// Stand-in for the EasyMovieTexture plug-in's player base class (a Unity plug-in, not to be had
// here): the calls its players override; on their own they do nothing.
package com.EasyMovieTexture;

public class EasyMovieTexture {
    public void Pause() {
    }

    public void SetSpeed(float speed) {
    }

    public void SetVolume(float volume) {
    }

    public void Stop() {
    }
}
