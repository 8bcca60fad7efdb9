package com.lannerel.nipsey;

/**
 * The playback side's hooks for the playlist managers: it keeps the playlist it was last given.
 */
final class AudioService {

	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
