package com.lannerel.nipsey;

interface TrackInfoListener {
    /** Gets the track's tags, or null when its file has none. */
    void onTrackInfo(TrackInfo info);
}
