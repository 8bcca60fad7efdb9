package com.lannerel.nipsey;

import android.widget.Toast;

final class Audio512875$19 implements Runnable {
    final Audio512875 audio;

    Audio512875$19(final Audio512875 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                1).show();
    }
}
