/*
 * Receives the TrackInfo result for an item and copies it into the track info fields of
 * Audio540484, using empty strings when the result is null. It then updates the media button
 * metadata, marks track info as showing, saves state, and replaces dialog 3 with dialog 2.
 */
package com.tordenex.mayada.hanawi;

final class TrackInfoDialogCallback
implements TrackInfoCallback
{
    TrackInfoDialogCallback (Audio540484 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo (TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.closeTitlesIfNoTrack();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
        else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateMediaButtonClientMetaData();
        audio.showingTrackInfo = true;
        // saveState runs after showingTrackInfo is set, so the saved state includes it.
        audio.saveState();
        audio.showDialog(2);
    }

    final Audio540484 audio;
    final AudioItem item;
}
