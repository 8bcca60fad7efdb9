/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, reporting
 * each outcome to the app through local broadcasts and recording progress as a LoadStatus in
 * shared preferences. A load intent reads a file with PlaylistLoader, rejects it if too old,
 * parses it and, on success, stores it in the static currentPlaylist. An expand intent takes that
 * stored playlist plus four string-array resources, runs PlaylistExpander, replaces
 * currentPlaylist with the result and may save it. Cancel intents are caught in onStartCommand on
 * the main thread and act through volatile fields the worker checks. Static helpers let other
 * components read the persisted status without binding to the service.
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

import com.lannerel.nipsey.Playlist.PlaylistExpander;
import com.lannerel.nipsey.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio512874_PlaylistManager extends IntentService
{

	/*
	 * constants:
	 */
	/**
	 * String constants for the "actions" that can be specified as part of an intent's meta-data:
	 */
	public static final String ACTION_PREFIX = "com.lannerel.nipsey.Audio512874.PlaylistManager.";//Intent actions
	/**
	 * Each action is dispatched in onHandleIntent; the cancel action also takes effect earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL_LOAD_OR_SAVE_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * String constants for meta-data "extras" that can be specified as part of an intent's data:
	 */
	private static final String EXTRA_PREFIX = "com.lannerel.nipsey.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";//a String specifying the name of the playlist file
	/**
	 * Read with getLongExtra; zero or a negative value turns the age check off, because
	 * loadPlaylist only tests age when the limit is above zero.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";//a long specifying the maximum allowed age of the playlist file's contents
	
	/**
	 * Read with a default of 0; a missing extra leaves 0, which names no resource, so the matching
	 * getStringArray call would throw.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";//an int specifying the resource ID of the string array listing the files
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";//an int specifying the resource ID of the string array listing the track titles
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";//ditto for descriptions
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";//ditto for track types
	/**
	 * Ignored when the filename extra is an empty string, so no save is tried then.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";//a bool specifying whether to write the expanded tracklist out to the playlist file
	/**
	 * Carries the LoadStatus name current when the broadcast is built.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * String constants for the broadcast Intent's that may be sent from here:
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Always carries EXTRA_STATUS; the filename and playlist ID are added only when they are not
	 * null.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";//sent when loading, expanding or saving fails
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * The preferences file where setStatus records the status, so the static readStatus can see it
	 * from any component.
	 */
	private static final String PREFS_NAME = "com.lannerel.nipsey.Audio512874.PlaylistManager";
	
	/*
	 * Objects and members:
	 */
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives one service instance; expansion reads it as input, and the loaded and
	 * expanded broadcasts overwrite it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; nothing here sets it back to false, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving; each load or save puts a new loader here so a cancel can
	 * reach the one in use.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Builds an explicit load intent with a max age of 0, so the file's age is not checked and any
	 * readable file gets parsed.
	 */
	static Intent newLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx,
			Audio512874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public Audio512874_PlaylistManager()
	{
		// The name is given to the IntentService's worker thread.
		super(Audio512874_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Intents are handled one at a time, in arrival order, on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				/*
				 * get and validate parameters:
				 */
				Playlist playlist;
				
				// Status is set before reading so isLoading reports true for the whole load.
				this.setStatus(LoadStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				/*
				 * handle invalid params:
				 */
				if (filename == null || "".equals(filename))
				{
					// Status must be set before broadcastError, because the broadcast copies
					// this.status.
					this.setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				/*
				 * first stage:
				 */
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// The expander field is checked too; it may still hold a cancelled expander from
				// an earlier expand intent in this instance.
				if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()))
				/*
				 * cancelled: report it as an error
				 */
				{
					this.setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// A null playlist means the file was missing, stale, failed or cancelled
					// inside the loader; the status in the broadcast tells receivers which.
					if (playlist != null)
					{
						if (playlist != null) /* just to be sure */
						{
							// Besides broadcasting, this stores the playlist as currentPlaylist,
							// which a later expand intent needs.
							broadcastPlaylistLoaded(playlist, filename);
						}
					}

					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				/*
				 * second stage:
				 */
				Resources resources;
				// Expansion works only after a load or setCurrentPlaylist has filled the static
				// field; otherwise it ends with ERROR_EXPANDING.
				Playlist emptyPlaylist = currentPlaylist;
				Playlist finalPlaylist;
				
				this.setStatus(LoadStatus.EXPANDING);
				if (emptyPlaylist == null)
				{
					this.setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still lets the flag through; savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
				
				/*
				 * handle "cancel": report it and stop
				 */
				if (this.cancelled)
				{
					this.setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, emptyPlaylist.id);
					return;
				}
				else if (emptyPlaylist == null)
				{
					finalPlaylist = null;
				}
				else /* handle args: */if ((resources = getResources()) == null)
				{
					finalPlaylist = null;
				}
				else if ((this.expander = new PlaylistExpander(
					emptyPlaylist.id, emptyPlaylist.playlistType)) == null)
				{
					finalPlaylist = null;
				}
				else
				{
					String[] files = resources.getStringArray(files_res_id), titles = resources
						.getStringArray(titles_res_id), descriptions = resources
						.getStringArray(descriptions_res_id), track_types = resources
						.getStringArray(track_types_res_id);
					
					// Path and name settings are copied from the loaded playlist so the expanded
					// tracks resolve against the same locations.
					this.expander.basePath = emptyPlaylist.basePath;
					this.expander.defaultTrackArtPath = emptyPlaylist.defaultTrackArtPath;
					this.expander.prefix = emptyPlaylist.prefix;
					this.expander.suffix = emptyPlaylist.suffix;
					
					finalPlaylist = this.expander.expand(files, titles, descriptions, track_types)
						.toPlaylist();
				}
				/*
				 * handle "cancel":
				 */
				if (this.expander != null && this.expander.isCancelled())
				{
					// Catches a cancel from onStartCommand or onDestroy that happened while expand
					// was running.
					this.setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, emptyPlaylist.id);
					return;
				}
				if (finalPlaylist != null)
				{
					// AudioService is told first; the broadcast that follows also makes
					// finalPlaylist the current playlist.
					this.setStatus(LoadStatus.EXPANDED);
					AudioService.playlistExpanded(finalPlaylist);
					
					if (finalPlaylist != null)
					{
						broadcastPlaylistExpanded(finalPlaylist);
					}
					if (saveAfterExpanding)
					{
						// Saves the expanded playlist, not the one read from the file.
						savePlaylist(finalPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, emptyPlaylist.id);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				this.setStatus(LoadStatus.SAVING);
				// Saves whatever currentPlaylist holds; savePlaylist handles a null playlist or
				// filename by broadcasting an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_LOAD_OR_SAVE_PLAYLIST.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	//ONLY call from non-UI thread:
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Stored in the field so a cancel or onDestroy can mark it cancelled during read or parse.
		this.loader = new PlaylistLoader();
		Playlist p = null;
		
		if (this.loader != null)
		{
			try
			{
				// Time is taken before reading, so time spent reading does not add to the computed
				// age.
				long now = System.currentTimeMillis(), age;
				this.loader.read(this, filename);
				// In this case it returns null; a failure sets ERROR_LOADING, a cancel leaves the
				// status to the caller.
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					//handle cancel (no intent)
					if (this.loader.hasFailed())
						this.setStatus(LoadStatus.ERROR_LOADING);
				}
				else if (maxAgeMillisecs > 0
					&& ((age = now - this.loader.lastScanMillis) < 0 || age > maxAgeMillisecs))
				{
					// Example: with a one-day limit of 86,400,000 ms and a scan two days old, age
					// is 172,800,000, which is over the limit, so p stays null; a scan time in the
					// future gives a negative age and is also stale.
					this.setStatus(LoadStatus.STALE);
				}
				else
				{
					// Parsing happens only for a fresh file; then AudioService gets the parsed
					// playlist.
					p = this.loader.parse(this);
					
					this.setStatus(LoadStatus.FRESH);
					AudioService.playlistLoaded(p);
				}
			}
			catch (FileNotFoundException noFile)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				this.setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException err)
			{
				/*
				 * handle exceptions that may be thrown by PlaylistLoader class
				 */
				err.printStackTrace();
				this.setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any missing input ends here with ERROR_SAVING and an error broadcast, so nothing below
		// runs with a null playlist.
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(LoadStatus.SAVING);
		this.loader = (playlist == null) ? null : new PlaylistLoader(playlist);
		if (this.loader == null)
		{
		}
		else
		{
			try
			{
				// The loader built around the playlist writes it; SAVED is set and broadcast only
				// if no IOException is thrown.
				this.loader.write(this, filename);
				this.setStatus(LoadStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
			}
			catch (IOException err)
			{
				err.printStackTrace();
				this.setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = loadedPlaylist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example NOT_FOUND or STALE.
		broadcastIntent.putExtra(
			EXTRA_STATUS,
			this.status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME,
			filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist finalPlaylist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = finalPlaylist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reads this.status rather than taking it as a parameter, so each caller sets the status
	 * first.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME,
				filename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				playlistID);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running on the worker; super still queues the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_LOAD_OR_SAVE_PLAYLIST.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step on every change.
	 */
	private void setStatus(LoadStatus loadStatus)
	{
		this.status = loadStatus;
		putStatus(STATUS_KEY, loadStatus);
	}
	
	final private static String STATUS_KEY = "STATUS";
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored name that matches no LoadStatus makes
	 * valueOf throw.
	 */
	static LoadStatus readStatus(ContextWrapper wrapper)
	{
		final LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			return LoadStatus.valueOf(prefs.getString(STATUS_KEY,
				status == null ? LoadStatus.UNKNOWN.name() : status.name()));
		}
		else
		{
			return status;
		}
	}
	
	private void putStatus(String key, LoadStatus loadStatus)
	{
		SharedPreferences.Editor editor;
		final SharedPreferences prefs = this.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && (editor = prefs.edit()) != null)
		{
			editor.putString(key, loadStatus.name());
			// commit writes synchronously, so a readStatus right after setStatus sees the new
			// value.
			editor.commit();
		}
	}
	
	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static boolean isLoading(ContextWrapper wrapper)
	{
		final LoadStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading here.
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		final LoadStatus status = readStatus(wrapper);
		return (status == LoadStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		final LoadStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving here.
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	/*
	 * Android life-cycle methods:
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save is never cancelled, because a partial write could leave the file broken; only a
		// read or parse in progress is stopped.
		if (this.status != LoadStatus.SAVING && this.loader != null
			&& (this.loader.isReading() || this.loader.isParsing()))
		{
			/*
			 * do NOT cancel a save, because it could leave the file in a bad/incomplete
			 * state, but we can cancel a load:
			 */
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled only while it is searching or writing.
		if (this.expander != null && (this.expander.isSearching() || this.expander.isWriting()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
}
