package com.tordenex.mayada.hanawi;

import android.widget.Toast;

final class Audio540484$19
implements Runnable
{
    Audio540484$19 (Audio540484 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        // Dismisses dialog 3, then shows a long toast (duration 1).
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio540484 audio;
}
