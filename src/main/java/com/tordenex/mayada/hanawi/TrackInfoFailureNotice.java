/*
 * A Runnable that tells the user a track info lookup failed, acting on the activity passed to its
 * constructor.
 */
package com.tordenex.mayada.hanawi;

import android.widget.Toast;

final class TrackInfoFailureNotice
implements Runnable
{
    TrackInfoFailureNotice (Audio540484 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        // Dismisses dialog 3, then shows a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio540484 audio;
}
