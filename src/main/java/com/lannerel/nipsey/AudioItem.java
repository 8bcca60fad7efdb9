/*
 * Holds one playlist track's five final string fields; the screen keys cache lookups by location,
 * shows displayName as title and fetches artwork from artworkPath.
 */
package com.lannerel.nipsey;

/**
 * One track of a playlist.
 */
public class AudioItem {

	public final String location;
	public final String displayName;
	public final String description;
	public final String trackType;
	public final String artworkPath;

	public AudioItem(String location, String displayName, String description, String trackType,
		String artworkPath) {
		this.location = location;
		this.displayName = displayName;
		this.description = description;
		this.trackType = trackType;
		this.artworkPath = artworkPath;
	}
}
