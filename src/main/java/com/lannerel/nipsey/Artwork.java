package com.lannerel.nipsey;

import android.graphics.Bitmap;

/**
 * A track's artwork image, as loaded by ArtworkLoader.
 */
final class Artwork {
    final Bitmap bitmap;

    Artwork(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
