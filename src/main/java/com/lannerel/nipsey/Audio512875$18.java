package com.lannerel.nipsey;

final class Audio512875$18 implements Runnable {

    final Audio512875 audio;

    final AudioItem item;

    Audio512875$18(final Audio512875 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: the dialog shows only the item's location and
        // display name, with every other field empty.
        audio.removeDialog(3);
        audio.onTrackInfoLookupFinished();
        audio.prepareTrackInfoDialog();
        audio.infoLocation = item.location;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoTitle = "";
        audio.infoComment = "";
        audio.infoDisplayName = item.displayName;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
