package com.tordenex.mayada.hanawi;

/**
 * How the player gets its audio.
 */
enum PlayerType {
    STREAM
}
