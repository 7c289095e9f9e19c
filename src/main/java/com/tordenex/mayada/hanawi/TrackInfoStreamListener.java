/*
 * Passes loaded StreamInfo for its item to Audio540484.showTrackInfo. On error code -3 or -1 it
 * stores the message in lastBadHtml and ignores every other code.
 */
package com.tordenex.mayada.hanawi;

final class TrackInfoStreamListener
implements StreamInfoLoader.Listener
{
    TrackInfoStreamListener (Audio540484 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo (StreamInfo streamInfo)
    {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public void onError (String message, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1))
            audio.lastBadHtml = message;
    }

    final Audio540484 audio;
    final AudioItem item;
}
