package com.lannerel.nipsey;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's tags, read from the ID3v1 tag of its audio file: the last 128 bytes, starting with
 * "TAG", then title, artist and album in 30 bytes each.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(final String title, final String artist, final String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    /** Returns null when the file has no ID3v1 tag. */
    static TrackInfo read(final File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 128) {
                return null;
            }
            final byte[] tag = new byte[128];
            in.seek(in.length() - 128);
            in.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            return new TrackInfo(field(tag, 3), field(tag, 33), field(tag, 63));
        }
    }

    private static String field(final byte[] tag, final int offset) {
        // padded with NULs or spaces, which trim() removes
        return new String(tag, offset, 30, StandardCharsets.ISO_8859_1).trim();
    }
}
