/*
 * A background service that loads, expands and saves one playlist on its worker thread. It reports
 * each outcome through local broadcasts and stores a LoadStatus in private SharedPreferences, so
 * other components can check progress through the static helpers without holding an instance.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. CANCEL is acted on in onStartCommand on the
 * main thread, which sets a flag and stops the current loader or expander. A load or expand that
 * succeeds without being cancelled replaces the static sharedPlaylist; EXPAND reads it as input
 * and SAVE writes it out, so both need an earlier load or setSharedPlaylist.
 */
package com.lannerel.nipsey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio512875_PlaylistManager extends IntentService {

	/**
	 * Intent extra keys read from request intents and written into outgoing broadcasts;
	 * EXTRA_STATUS carries a LoadStatus constant name.
	 */
	public static final String EXTRA_FILENAME = "com.lannerel.nipsey.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lannerel.nipsey.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lannerel.nipsey.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.lannerel.nipsey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.lannerel.nipsey.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lannerel.nipsey.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannerel.nipsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannerel.nipsey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannerel.nipsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Actions and broadcast names begin with the string returned by getPrefix.
	 */
	public static final String ACTION_LOAD = "com.lannerel.nipsey.Audio512875.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lannerel.nipsey.Audio512875.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lannerel.nipsey.Audio512875.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lannerel.nipsey.Audio512875.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lannerel.nipsey.Audio512875.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lannerel.nipsey.Audio512875.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lannerel.nipsey.Audio512875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.lannerel.nipsey.Audio512875.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lannerel.nipsey.Audio512875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; load and expand check it before publishing results.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it so the static getStatus can
	 * read it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /** The Playlist shared by the playlist manager. */
	private static Playlist sharedPlaylist;
	/**
	 * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast below has it.
	 */
	private LocalBroadcastManager broadcastManager; 
	
	public Audio512875_PlaylistManager() {
		super("Audio512875_PlaylistManager");
	}

	/**
	 * An EXTRA_MAX_AGE of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * _loadAction would default to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio512875_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string comes from putStatus
	 * writing name(), so valueOf maps it back to the same constant.
	 */
	static LoadStatus getStatus(ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.lannerel.nipsey.Audio512875.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * The same string without its trailing dot is the preferences file name used by getStatus and
	 * putStatus.
	 */
	public static String getPrefix() {
		return "com.lannerel.nipsey.Audio512875.PlaylistManager.";
	}

	// package-only visibility
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader and writes it to fileName. Status is set before each
	 * broadcast so broadcastError's EXTRA_STATUS reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// bad filename or no playlist
		if(playlist == null || fileName == null || "".equals(fileName)) { 
			// bad filename or no playlist
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// good filename and playlist
			setStatus(LoadStatus.SAVING);
			// Storing the writer in the loader field exposes it to onDestroy, which leaves it
			// running because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				// no loader
			} else {
				try {
					loader.write(this, fileName);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * The field is updated before persisting because broadcastError reads this field right after
	 * many calls.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus("STATUS", status); // store in prefs persistently
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.lannerel.nipsey.Audio512875.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
		    	ed.putString(key, status.name());
	    		// commit writes synchronously, so a getStatus call from another component that
	    		// runs after this returns sees the new value.
	    		ed.commit();
			}
		}
	}
	
	/**
	 * Reports whatever status was last set. Example: an empty load filename sets ERROR_LOADING
	 * first, so this intent carries "ERROR_LOADING" with the filename and no playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads, then checks cancel or failure, then age, then parses. It returns null on cancel,
	 * failure, staleness, a missing file or an IOException, and the status says which. A cancel
	 * leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			// no loader
		} else {
			try {
				// Taken before reading, so age is measured from when this load started.
				final long timeNow = System.currentTimeMillis();
				loader.read(this, filename);
				// On cancel, status is left as the caller set it; a failure sets ERROR_LOADING. Null
				// is returned.
				if(loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if(loader.hasFailed())
						setStatus(LoadStatus.ERROR_LOADING);
				} else {
					long age = timeNow - loader.lastScanMillis;
					// A maxAge of 0 or less skips the check. Example: maxAge 86,400,000 and a scan
					// 172,800,000 ms old gives STALE. A negative age, meaning a scan time later
					// than now, is also treated as stale.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.parse(this);
						setStatus(LoadStatus.FRESH);

						// AudioService is told about the parsed playlist before _loadAction
						// broadcasts it.
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// no instance variables used
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	// no instance variables used
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == LoadStatus.EXPANDING;
	}
	
	// no instance variables used
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = getStatus(ctx);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	// no instance variables used
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = getStatus(ctx);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy()
    {
    	// Stops a read or parse in progress. A loader created by savePlaylist is skipped while
    	// status is SAVING, so a write is not interrupted.
    	if (status != LoadStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isParsing()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    	if (expander != null
				&& (expander.isSearching() || expander.isWriting()))
    		expander.cancel();

    	super.onDestroy();
     }
	
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		    	_loadAction(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				_expandAction(intent);
			} else if (ACTION_SAVE.equals(action)) {
				_saveAction(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void _loadAction(Intent intent) {
		setStatus(LoadStatus.LOADING);
		Playlist loadedPlaylist = null;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// any playlist older than this is stale. 0 never stale
		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
		// no filename
		if(filename == null || "".equals(filename)) {
			// no filename
			setStatus(LoadStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		// good filename
		
		loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

		// continuing with load?
		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
			// continuing with load.  NOT CANCELLED. 
			if (loadedPlaylist != null) {
				// make available for other classes
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// sharedPlaylist is replaced only by a load that succeeded and was not
					// cancelled.
					sharedPlaylist = loadedPlaylist; // save shared
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else { // continuing with load.  CANCELLED. 
			setStatus(LoadStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	
	// Expands the shared Playlist and broadcasts the result.
	// If expanded, a non-empty filename is specified and the flag is set, the expanded Playlist is saved. 
	private void _expandAction(Intent intent) {
		setStatus(LoadStatus.EXPANDING);
		Playlist expandedPlaylist = null;
		// Copied into a local so a concurrent setSharedPlaylist cannot change the input during
		// expansion.
		final Playlist inPlaylist = sharedPlaylist;
		
		if(inPlaylist != null) {
			final String sharedPlaylistId = inPlaylist.id;
			// The four ids name string-array resources that are passed together to expand.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename2Save = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not empty. A null filename passes this
			// test, but savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveExpanded = !"".equals(filename2Save) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        	// Checked before any resource or expander work is done.
        	if(cancelled) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, sharedPlaylistId);
				return;
        	} else if(inPlaylist == null) { // current playlist is empty
				expandedPlaylist = null;
			}
			else { // expanding performed with good inputs
				Resources res = getResources();
				if(res == null) { // no resource available
					expandedPlaylist = null;
				} else { // expanding performed with good inputs and good resources
					// Stored in the field so onStartCommand and onDestroy can cancel it.
					expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.playlistType);
					if(expander == null) { // expander not created despite good resources
						expandedPlaylist = null;
					} else { // expanding performed in expander with good inputs and resources
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);
						
						// transfer playlist dates to the expander
						expander.createdDate = inPlaylist.createdDate;
						expander.modifiedDate = inPlaylist.modifiedDate;
						expander.expiresDate = inPlaylist.expiresDate;
						expander.savedDate = inPlaylist.savedDate;
						expander.basePath = inPlaylist.basePath;
						expander.defaultTrackArtPath = inPlaylist.defaultTrackArtPath;
						expander.prefix = inPlaylist.prefix;
						expander.suffix = inPlaylist.suffix;
						// expand builds the tracks from the four arrays, and toPlaylist turns the
						// result into the new Playlist.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}
			
			// done expanding - broadcast success or failure
			if(expander != null && expander.isCancelled()) { // current expander cancelled after a PlaylistExpander was instantiated
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, sharedPlaylistId);
			} else if(expandedPlaylist != null) { // just created the Playlist
				setStatus(LoadStatus.EXPANDED);

				AudioService.playlistExpanded(expandedPlaylist);

				// make available for other classes
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before any save, so a later SAVE action also writes the expanded
					// version.
					sharedPlaylist = expandedPlaylist; // save reference
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// Runs after the EXPANDED broadcast and moves the status on to SAVING and then
				// SAVED or ERROR_SAVING.
				if(saveExpanded) { 
					savePlaylist(expandedPlaylist, filename2Save);
				}
			} else { // playlist was not created -- current playlist is null or expanding got it back as null
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, sharedPlaylistId);
			}						
		} else { // invalid sharedPlaylist
			// invalid sharedPlaylist
			setStatus(LoadStatus.ERROR_EXPANDING);
			// With no shared playlist, the error carries neither a filename nor an id.
			broadcastError(null, null);
		}
	}

	/**
	 * Saves whatever sharedPlaylist holds when the intent is handled; savePlaylist sets SAVING
	 * again.
	 */
	private void _saveAction(Intent intent) {
		setStatus(LoadStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(sharedPlaylist, filename);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // make it stop loading
				if(expander != null)
					expander.cancel(); // make it stop expanding
		    	stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
