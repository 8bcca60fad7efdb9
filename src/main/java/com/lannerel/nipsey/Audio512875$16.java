package com.lannerel.nipsey;

/**
 * Callback for artwork requested for a single item. The result is applied to that item.
 */
final class Audio512875$16 implements ArtworkLoader.Callback {
    final Audio512875 audio;

    final AudioItem item;

    Audio512875$16(final Audio512875 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onArtworkLoaded(final Artwork httpartwork) {
        audio.applyArtwork(item, httpartwork);
    }

    @Override
    public final void onMessage(final String s, final int i) {
        // Only message codes -3 and -1 are recorded as artworkError. All other codes are ignored.
        if (i == -3
            || i == -1) {
            this.audio.artworkError = s;
        }
    }
}
