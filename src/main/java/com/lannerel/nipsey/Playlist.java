/*
 * Holds a playlist's descriptive fields and its track list, plus two helpers that make or store
 * one. PlaylistLoader reads a file's text with read, turns it into a new Playlist with parse, and
 * serializes a given Playlist with write; parse works on the JSON that read kept, so read must run
 * first on the same loader. PlaylistExpander takes its settings in public fields, appends one
 * AudioItem per file in expand, then copies everything into a new Playlist in toPlaylist. Both
 * helpers expose volatile flags, so another thread can watch their progress or stop them between
 * tracks.
 */
package com.lannerel.nipsey;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files;
 * PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {

	public String id;
	public String title;
	public String playlistType;
	public String basePath;
	public String defaultTrackArtPath;
	public String prefix;
	public String suffix;
	public long createdDate;
	public long modifiedDate;
	public long expiresDate;
	public long savedDate;
	/**
	 * Final, so the list object is never replaced; parse and toPlaylist fill it with add and
	 * addAll after the constructor has run.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Only the descriptive fields are set here; the four dates start at 0 and tracks starts empty
	 * until the caller assigns them, as parse and toPlaylist do.
	 */
	public Playlist(String id, String title, String playlistType, String basePath,
		String defaultTrackArtPath, String prefix, String suffix) {
		this.id = id;
		this.title = title;
		this.playlistType = playlistType;
		this.basePath = basePath;
		this.defaultTrackArtPath = defaultTrackArtPath;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	/**
	 * Reads a playlist file (read, then parse) or writes one. The managers cancel a read or parse
	 * by setting state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			IDLE, READING, PARSING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the loops in read and
		 * parse without taking the lock.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the tracks were scanned; stored in the file. */
		public long lastScanMillis;
		private final Playlist playlist;
		private JSONObject json;

		/**
		 * Suits reading and parsing only, since write serializes the playlist given to the other
		 * constructor.
		 */
		public PlaylistLoader() {
			this.playlist = null;
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			// Defaults the scan time to now for a playlist about to be written; read replaces it
			// with the value stored in the file.
			this.lastScanMillis = System.currentTimeMillis();
		}

		/**
		 * Collects the whole file into one string, adding a newline after each line, and checks
		 * for a cancel before each append.
		 */
		public void read(Context context, String filename) throws IOException {
			setState(LoaderState.READING);
			StringBuilder text = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
				context.openFileInput(filename), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					// Returning here keeps the state CANCELLED and leaves json as it was, so
					// callers should check isCancelled before calling parse.
					if (isCancelled())
						return;
					text.append(line).append('\n');
				}
			}
			try {
				json = new JSONObject(text.toString());
				// Unlike the opt calls in parse, getLong throws when the key is absent, so a file
				// without lastScanMillis fails the read.
				lastScanMillis = json.getLong("lastScanMillis");
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				// Every JSON problem reaches callers as an IOException, and hasFailed then reports
				// true unless a cancel came first.
				throw new IOException(e);
			}
		}

		public Playlist parse(Context context) throws IOException {
			setState(LoaderState.PARSING);
			try {
				// optString with a null fallback turns a missing key into null instead of an empty
				// string; optLong gives 0 for a missing date.
				Playlist p = new Playlist(json.optString("id", null), json.optString("title", null),
					json.optString("playlistType", null), json.optString("basePath", null),
					json.optString("defaultTrackArtPath", null), json.optString("prefix", null),
					json.optString("suffix", null));
				p.createdDate = json.optLong("createdDate");
				p.modifiedDate = json.optLong("modifiedDate");
				p.expiresDate = json.optLong("expiresDate");
				p.savedDate = json.optLong("savedDate");
				// The tracks array is required: getJSONArray throws for a missing key, and that
				// ends up as an IOException.
				JSONArray tracks = json.getJSONArray("tracks");
				// A cancel stops the loop between tracks, and the partial playlist is still
				// returned; setState then keeps CANCELLED rather than DONE.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					p.tracks.add(new AudioItem(t.optString("location", null),
						t.optString("displayName", null), t.optString("description", null),
						t.optString("trackType", null), t.optString("artworkPath", null)));
				}
				setState(LoaderState.DONE);
				return p;
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			setState(LoaderState.WRITING);
			try {
				// A null field is not written at all, because org.json's put with a null value
				// drops the key; parse's null fallbacks turn it back into null.
				JSONObject out = new JSONObject().put("lastScanMillis", lastScanMillis)
					.put("id", playlist.id).put("title", playlist.title)
					.put("playlistType", playlist.playlistType).put("basePath", playlist.basePath)
					.put("defaultTrackArtPath", playlist.defaultTrackArtPath)
					.put("prefix", playlist.prefix).put("suffix", playlist.suffix)
					.put("createdDate", playlist.createdDate)
					.put("modifiedDate", playlist.modifiedDate)
					.put("expiresDate", playlist.expiresDate).put("savedDate", playlist.savedDate);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("location", item.location)
						.put("displayName", item.displayName).put("description", item.description)
						.put("trackType", item.trackType).put("artworkPath", item.artworkPath));
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name instead of appending to
				// it.
				try (OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					os.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/** A cancel that came in from another thread is kept. */
		private synchronized void setState(LoaderState next) {
			// The check and the store both run under the loader's lock, so two setState calls
			// cannot interleave between them.
			if (state != LoaderState.CANCELLED)
				state = next;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isParsing() {
			return state == LoaderState.PARSING;
		}
	}

	/**
	 * Builds a playlist's tracks from the four parallel string arrays.
	 */
	public static class PlaylistExpander {

		/**
		 * expand reads these settings to build each location, and toPlaylist copies them, so they
		 * must be set before expand runs.
		 */
		public String basePath;
		public String defaultTrackArtPath;
		public String prefix;
		public String suffix;
		public long createdDate;
		public long modifiedDate;
		public long expiresDate;
		public long savedDate;
		private final String id;
		private final String playlistType;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * cancel sets cancelled from another thread to stop expand's loop; searching and writing
		 * let other threads see which step is running.
		 */
		private volatile boolean cancelled;
		private volatile boolean searching;
		private volatile boolean writing;

		public PlaylistExpander(String id, String playlistType) {
			this.id = id;
			this.playlistType = playlistType;
		}

		/**
		 * Each location is basePath + prefix + files[i] + suffix; for example "/m/" + "a-" + "x" +
		 * ".mp3" gives "/m/a-x.mp3", and a null part appears as the text "null".
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes) {
			searching = true;
			// The other three arrays must be at least as long as files. A cancel stops after the
			// current track and keeps the tracks added so far, and another call to expand appends
			// to the same list.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(basePath + prefix + files[i] + suffix, titles[i],
					descriptions[i], trackTypes[i], defaultTrackArtPath));
			}
			searching = false;
			return this;
		}

		public Playlist toPlaylist() {
			writing = true;
			// The title is null because the expander has no title setting.
			Playlist p = new Playlist(id, null, playlistType, basePath, defaultTrackArtPath, prefix,
				suffix);
			p.createdDate = createdDate;
			p.modifiedDate = modifiedDate;
			p.expiresDate = expiresDate;
			p.savedDate = savedDate;
			// addAll copies the references into the new playlist's own list, so a later expand
			// does not change a playlist that was already built.
			p.tracks.addAll(tracks);
			writing = false;
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isSearching() {
			return searching;
		}

		public boolean isWriting() {
			return writing;
		}
	}
}
