/*
 * Shows track info using only the item's title and description, with the artist, album, year and
 * shoutcast fields blank, then replaces dialog 3 with dialog 2.
 */
package com.tordenex.mayada.hanawi;

final class TrackInfoFallback
implements Runnable
{
    TrackInfoFallback (Audio540484 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        audio.closeTitlesIfNoTrack();
        // saveState is called here, before the fields and showingTrackInfo are updated, so the
        // state it saves predates those changes.
        audio.saveState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateMediaButtonClientMetaData();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio540484 audio;
    final AudioItem item;
}
