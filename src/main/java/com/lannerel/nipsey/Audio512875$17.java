package com.lannerel.nipsey;

final class Audio512875$17 implements TrackInfoListener {

    final Audio512875 audio;

    final AudioItem item;

    Audio512875$17(final Audio512875 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo parsedtrack) {
        // Closes dialog 3 before dialog 2 is shown with the looked-up values.
        audio.removeDialog(3);
        audio.onTrackInfoLookupFinished();
        audio.infoLocation = item.location;
        // On a null result the fields are cleared, so the dialog never shows values left over from
        // an earlier track.
        if (parsedtrack != null) {
            audio.infoArtist = parsedtrack.artist;
            audio.infoAlbum = parsedtrack.album;
            audio.infoTitle = parsedtrack.title;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoTitle = "";
        }
        // The comment is always cleared, since TrackInfo supplies none here.
        audio.infoComment = "";
        audio.infoDisplayName = item.displayName;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
