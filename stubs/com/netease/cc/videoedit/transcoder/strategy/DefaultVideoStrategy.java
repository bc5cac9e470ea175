// Stand-in for the video transcoder library (not to be had here): the output video's exact size,
// as two sides whose larger one goes on the input's larger side.
package com.netease.cc.videoedit.transcoder.strategy;

public class DefaultVideoStrategy {
    public final int first;
    public final int second;

    private DefaultVideoStrategy(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public static Builder exact(int first, int second) {
        return new Builder(first, second);
    }

    public static class Builder {
        private final int first;
        private final int second;

        Builder(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public DefaultVideoStrategy build() {
            return new DefaultVideoStrategy(first, second);
        }
    }
}
