package com.tordenex.mayada.hanawi;

/**
 * Status of a live stream as its server reports it. A live stream item carries its own instance;
 * every other item shares the one returned by empty().
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(false);

    final boolean live;
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle;

    StreamInfo(boolean live) {
        this.live = live;
    }

    /**
     * The shared "no stream data" instance; callers compare against it by reference.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    boolean isLive() {
        return live;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
