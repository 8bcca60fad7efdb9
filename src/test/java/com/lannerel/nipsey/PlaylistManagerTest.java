/*
 * Runs the same playlist-manager tests against two IntentService classes. Each parameter supplies
 * the class and the prefix that starts its action and broadcast strings. Before each test, a local
 * receiver records every status broadcast under that prefix, and the current playlist is cleared.
 * Each test then builds intents, hands them to a fresh service through run, and checks the
 * returned broadcast names against the stored status and the current playlist. The current,
 * setCurrent and status helpers route to whichever manager's static accessors match the parameter,
 * so the playlist state lives in static fields that persist between tests.
 */
package com.lannerel.nipsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both playlist managers, each driven by its own action strings. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The {0} pattern labels each run by its first parameter, which the constructor otherwise
	 * ignores.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{ "512874", Audio512874_PlaylistManager.class, Audio512874_PlaylistManager.getPrefix() },
			{ "512875", Audio512875_PlaylistManager.class, Audio512875_PlaylistManager.getPrefix() } });
	}

	private final Class<? extends IntentService> managerClass;
	private final String prefix;
	/**
	 * True only for the first manager class; it selects which set of static accessors current,
	 * setCurrent and status call.
	 */
	private final boolean first;
	/**
	 * Filled by the receiver registered in listen and cleared at the start of each run, so the
	 * indexes passed to extraStatus refer only to the latest run's broadcasts.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private Application app;

	public PlaylistManagerTest(String name, Class<? extends IntentService> managerClass, String prefix) {
		this.managerClass = managerClass;
		this.prefix = prefix;
		this.first = managerClass == Audio512874_PlaylistManager.class;
	}

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Each action has the form prefix + "broadcast." + name, which run strips back off to give
		// short names such as "PLAYLIST_SAVED".
		for (String b : new String[] { "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
			"PLAYLIST_EXPANDED", "PLAYLIST_SAVED" })
			filter.addAction(prefix + "broadcast." + b);
		// An intent matches only if the filter lists every category the intent carries, so
		// broadcasts tagged with the default category still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The managers keep the playlist in static state, so a playlist left by an earlier test
		// would otherwise leak into this one.
		setCurrent(null);
	}

	private Intent intent(String action, String filename) {
		// The action is prefix + "action." + action, and both classes get the filename under the
		// first manager's extra key.
		return new Intent(prefix + "action." + action, null, app, managerClass)
			.putExtra(Audio512874_PlaylistManager.EXTRA_FILENAME, filename);
	}

	/** Starts a fresh service with the intents, as startService does, and lets it work. */
	private List<String> run(Intent... intents) {
		received.clear();
		// A new service is built on every call, so nothing held by a service instance carries over
		// between runs.
		IntentService service = Robolectric.buildService(managerClass).create().get();
		int id = 0;
		for (Intent i : intents)
			service.onStartCommand(i, 0, ++id);
		// Idling the background loopers runs the worker's queued intents in order; the main looper
		// goes last so that broadcasts posted to it reach the receiver.
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l != Looper.getMainLooper())
				shadowOf(l).idle();
		ShadowLooper.idleMainLooper();
		List<String> names = new ArrayList<String>();
		for (Intent i : received)
			names.add(i.getAction().substring(prefix.length() + "broadcast.".length()));
		return names;
	}

	private String extraStatus(int index) {
		// Reads the status extra of the index-th broadcast from the last run; this throws if fewer
		// broadcasts arrived.
		return received.get(index).getStringExtra(Audio512874_PlaylistManager.EXTRA_STATUS);
	}

	private Playlist current() {
		return first ? Audio512874_PlaylistManager.getCurrentPlaylist()
			: Audio512875_PlaylistManager.getSharedPlaylist();
	}

	private void setCurrent(Playlist p) {
		if (first)
			Audio512874_PlaylistManager.setCurrentPlaylist(p);
		else
			Audio512875_PlaylistManager.setSharedPlaylist(p);
	}

	private LoadStatus status() {
		return first ? Audio512874_PlaylistManager.readStatus(app)
			: Audio512875_PlaylistManager.getStatus(app);
	}

	private Playlist emptyPlaylist() {
		return new Playlist("pl", "Title", "audio", "http://media/", "http://media/art.png", "t/", ".mp3");
	}

	@Test
	public void savedPlaylistLoadsBack() {
		Playlist p = emptyPlaylist();
		p.tracks.add(new AudioItem("http://media/t/a.mp3", "A", "first", "music", "art"));
		setCurrent(p);
		// A save broadcasts only PLAYLIST_SAVED and sets SAVED; loading the file back then reports
		// FRESH.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "p.json")));
		assertEquals(LoadStatus.SAVED, status());

		setCurrent(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "p.json")));
		assertEquals(LoadStatus.FRESH, status());
		assertEquals("pl", current().id);
		assertEquals("http://media/t/a.mp3", current().tracks.get(0).location);
		assertEquals("A", current().tracks.get(0).displayName);
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", "missing.json")));
		assertEquals("NOT_FOUND", extraStatus(0));

		Playlist.PlaylistLoader old = new Playlist.PlaylistLoader(emptyPlaylist());
		// A scan dated two days back, checked against a one-day maximum age, makes the load report
		// STALE and leaves no playlist.
		old.lastScanMillis = System.currentTimeMillis() - 2 * 86400000L;
		old.write(app, "old.json");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", "old.json")
			.putExtra(Audio512874_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L)));
		assertEquals("STALE", extraStatus(0));
		assertNull(current());

		// An empty filename yields ERROR with ERROR_LOADING rather than PLAYLIST_NOT_LOADED.
		assertEquals(Arrays.asList("ERROR"), run(intent("LOAD", "")));
		assertEquals(LoadStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSaves() {
		setCurrent(emptyPlaylist());
		Intent expand = intent("EXPAND", "expanded.json")
			.putExtra(Audio512874_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(Audio512874_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(Audio512874_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(Audio512874_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(Audio512874_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		// With saving after expansion requested, a single intent produces two broadcasts, in this
		// order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));

		Playlist p = current();
		// Expansion also stores the same instance in AudioService's private static playlist field,
		// which is read here by reflection.
		assertSame(p, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		assertEquals(files.length, p.tracks.size());
		AudioItem last = p.tracks.get(files.length - 1);
		// The location is built from the base URL, the "t/" folder, the file name and ".mp3";
		// artwork and type come from the playlist, not from the arrays.
		assertEquals("http://media/t/" + files[files.length - 1] + ".mp3", last.location);
		assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[files.length - 1], last.displayName);
		assertEquals("http://media/art.png", last.artworkPath);
		assertEquals("audio", p.playlistType);
		assertTrue(app.getFileStreamPath("expanded.json").exists());

		setCurrent(null);
		// The same intent with no current playlist fails with ERROR_EXPANDING.
		assertEquals(Arrays.asList("ERROR"), run(expand));
		assertEquals(LoadStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelStopsAQueuedLoadOrExpand() {
		// Both intents are delivered before any looper runs, so the load is still queued when
		// CANCEL arrives, and the only broadcast is ERROR with CANCELLED_LOADING instead of
		// NOT_FOUND.
		assertEquals(Arrays.asList("ERROR"), run(intent("LOAD", "missing.json"), intent("CANCEL", null)));
		assertEquals("CANCELLED_LOADING", extraStatus(0));

		setCurrent(emptyPlaylist());
		assertEquals(Arrays.asList("ERROR"), run(intent("EXPAND", "x.json"), intent("CANCEL", null)));
		assertEquals("CANCELLED_EXPANDING", extraStatus(0));
	}
}
