package com.tordenex.mayada.hanawi;

/**
 * Artist, album and year of a track, as a TrackInfoCallback receives them.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;
}
