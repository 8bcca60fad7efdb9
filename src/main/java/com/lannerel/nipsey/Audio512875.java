/*
 * Builds the track list from local broadcasts. onCreate registers one receiver for playlist
 * results and one for cache changes, starts and binds AudioCacheService, then asks
 * Audio512874_PlaylistManager to load the playlist file. NOT_LOADED leads to expandPlaylist, while
 * LOADED and EXPANDED lead to listTracks, which fills the adapter and starts one ArtworkLoader per
 * track; results return through ArtworkCallback into the artworks map. A tap reads tags on a
 * background thread, and one of three small classes then fills the info fields on the UI thread
 * and swaps progress dialog 3 for info dialog 2.
 */
package com.lannerel.nipsey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's screen: the current playlist's tracks, each with its artwork, title and cache status.
 * A tap shows a track's info, a long press offers to download or delete it.
 */
public class Audio512875 extends Activity {

    /**
     * Message of the latest failed artwork load; ArtworkCallback overwrites it on each failure, so
     * only the last one is kept.
     */
    String artworkError;

    /**
     * Fields of the info dialog, written by TrackInfoCallback or NoTrackInfo on the UI thread and
     * formatted by applyTrackInfo.
     */
    String infoLocation;
    String infoDisplayName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;

    /**
     * True from the moment dialog 2 is requested until its dismiss listener runs.
     */
    boolean showingTrackInfo;

    /**
     * Set while a tag lookup runs, so a second tap is ignored; each of the three outcome paths
     * clears it through onTrackInfoLookupFinished.
     */
    private boolean lookingUpTrackInfo;

    /**
     * The dialog built for id 2, or null after prepareTrackInfoDialog until onCreateDialog builds
     * the next one.
     */
    private AlertDialog trackInfoDialog;

    private TrackAdapter adapter;

    /**
     * Null until the binding connects and again after a disconnect; rows then show the status of
     * an empty CacheItem.
     */
    private AudioCacheService cacheService;

    /**
     * Artwork per track object; AudioItem does not override equals, so lookups match only the very
     * items passed to the loaders.
     */
    private final Map<AudioItem, Artwork> artworks = new HashMap<AudioItem, Artwork>();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.selectFile(getString(R.string.cache_filename));
            // Rows drawn before the connection showed fallback statuses, so all of them are
            // redrawn with the service's items.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits three actions: NOT_LOADED leads to expanding the default playlist,
            // while LOADED and EXPANDED both rebuild the list.
            if (Audio512874_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                listTracks();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four cache actions may mean some status changed, so every row is redrawn.
            adapter.notifyDataSetChanged();
        }
    };

    /** One row: the track's artwork (a placeholder until it arrives), title and cache status. */
    private class TrackAdapter extends ArrayAdapter<AudioItem> {
        TrackAdapter() {
            super(Audio512875.this, R.layout.track_row);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row keeps its old views, so every view below is set on each call, the
            // placeholder included.
            if (row == null)
                row = getLayoutInflater().inflate(R.layout.track_row, parent, false);
            AudioItem item = getItem(position);
            Artwork artwork = artworks.get(item);
            ImageView image = row.findViewById(R.id.artwork);
            if (artwork != null)
                image.setImageBitmap(artwork.bitmap);
            else
                image.setImageResource(R.drawable.artwork_placeholder);
            ((TextView) row.findViewById(R.id.title)).setText(item.displayName);
            // Before the service connects, CacheItem.empty() gives status READY and downloaded
            // false.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.location) : CacheItem.empty();
            // The downloaded flag wins over the status, so an item marked ERROR but downloaded
            // still shows DOWNLOADED. The ordinal indexes cache_statuses, so that array must
            // follow the enum's order; DOWNLOADED, ordinal 3, takes the fourth label.
            CacheItem.Status status = cacheItem.downloaded ? CacheItem.Status.DOWNLOADED : cacheItem.status;
            ((TextView) row.findViewById(R.id.status)).setText(getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        adapter = new TrackAdapter();
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> lookUpTrackInfo(adapter.getItem(position)));
        // Returning true consumes the long press, so the item click listener does not also start a
        // lookup.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackActions(adapter.getItem(position));
            return true;
        });

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio512874_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio512874_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio512874_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // Every category of an incoming intent must appear in the filter, so this lets broadcasts
        // carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are registered before the load is started at the end of onCreate, so its
        // answer cannot arrive unheard.
        broadcaster.registerReceiver(playlistReceiver, filter);
        filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
        filter.addAction(AudioCacheService.ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.ACTION_DELETED);
        filter.addAction(AudioCacheService.ACTION_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(cacheReceiver, filter);

        Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        // Starting as well as binding means the unbind in onDestroy alone does not destroy the
        // service.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        startService(Audio512874_PlaylistManager.newLoadIntent(this, getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: an empty one from the settings is expanded from the arrays and saved. */
    private void expandPlaylist() {
        // The playlist is replaced at once on the UI thread; its tracks come from the service
        // started below, which gets array resource ids rather than their contents.
        Audio512874_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_title), getString(R.string.playlist_type),
                getString(R.string.playlist_base_path), getString(R.string.playlist_track_art_path),
                getString(R.string.playlist_prefix), getString(R.string.playlist_suffix)));
        Intent intent = new Intent(Audio512874_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, this,
                Audio512874_PlaylistManager.class);
        intent.putExtra(Audio512874_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audio512874_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audio512874_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audio512874_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Saving goes to the same file name onCreate asks the manager to load.
        intent.putExtra(Audio512874_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_filename));
        intent.putExtra(Audio512874_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void listTracks() {
        Playlist playlist = Audio512874_PlaylistManager.getCurrentPlaylist();
        // Clearing first makes a repeated LOADED or EXPANDED broadcast replace the rows instead of
        // appending to them.
        adapter.clear();
        adapter.addAll(playlist.tracks);
        for (AudioItem item : playlist.tracks) {
            // Each loader gets its own callback bound to its track, so results arriving in any
            // order land on the right row.
            new ArtworkLoader(new ArtworkCallback(this, item)).execute(item.artworkPath);
        }
    }

    /**
     * Called from ArtworkLoader.onPostExecute, so the map is written on the UI thread, the same
     * thread getView reads it on.
     */
    void applyArtwork(AudioItem item, Artwork artwork) {
        artworks.put(item, artwork);
        adapter.notifyDataSetChanged();
    }

    private void showTrackActions(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.displayName)
                .setItems(R.array.track_actions, (dialog, which) -> {
                    // Index 0 of track_actions asks for a download; any other index, such as 1,
                    // asks for a delete.
                    Intent intent = new Intent(which == 0 ? AudioCacheService.ACTION_DOWNLOAD
                            : AudioCacheService.ACTION_DELETE, null, this, AudioCacheService.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.location);
                    startService(intent);
                })
                .show();
    }

    /**
     * Reads the tags of the track's downloaded file off the UI thread, while dialog 3 shows; the
     * result goes to TrackInfoCallback, NoTrackInfo (no downloaded file) or TrackInfoFailed (reading
     * failed).
     */
    private void lookUpTrackInfo(final AudioItem item) {
        if (lookingUpTrackInfo)
            return;
        showDialog(3);
        lookingUpTrackInfo = true;
        // Resolved on the UI thread before the thread starts; null when the track has no
        // downloaded file, which leads to NoTrackInfo.
        final String path = cacheService.hasFile(item.location) ? cacheService.getFilePath(item.location) : null;
        // Only the file read runs here; every result is posted back with runOnUiThread, so fields
        // and dialogs stay on the UI thread.
        new Thread(() -> {
            if (path == null) {
                runOnUiThread(new NoTrackInfo(this, item));
                return;
            }
            try {
                final TrackInfo info = TrackInfo.read(new File(path));
                runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(info));
            } catch (IOException e) {
                runOnUiThread(() -> {
                    // Cleared here because TrackInfoFailed, unlike the other two outcomes, does
                    // not clear the flag itself.
                    onTrackInfoLookupFinished();
                    new TrackInfoFailed(this).run();
                });
            }
        }).start();
    }

    void onTrackInfoLookupFinished() {
        lookingUpTrackInfo = false;
    }

    /** Dialog 2 is built anew for each track; onCreateDialog applies the info fields to it. */
    void prepareTrackInfoDialog() {
        // showDialog creates a dialog per id only once and then reuses it, so removing it makes
        // onCreateDialog run again.
        removeDialog(2);
        trackInfoDialog = null;
    }

    void applyTrackInfo() {
        if (trackInfoDialog != null) {
            // The six arguments fill track_info_text in the order location, display name, title,
            // artist, album, comment.
            trackInfoDialog.setMessage(getString(R.string.track_info_text, infoLocation,
                    infoDisplayName, infoTitle, infoArtist, infoAlbum, infoComment));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            trackInfoDialog.setOnDismissListener(dialog -> showingTrackInfo = false);
            // The fields are already set when showDialog(2) calls this, so the new dialog opens
            // with the current track's text.
            applyTrackInfo();
            return trackInfoDialog;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Callback for artwork requested for a single item. The result is applied to that item.
     */
    static final class ArtworkCallback implements ArtworkLoader.Callback {
        final Audio512875 audio;

        final AudioItem item;

        ArtworkCallback(final Audio512875 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onArtworkLoaded(final Artwork artwork) {
            audio.applyArtwork(item, artwork);
        }

        @Override
        public final void onMessage(final String message, final int code) {
            // Only message codes -3 and -1 are recorded as artworkError. All other codes are ignored.
            if (code == -3
                || code == -1) {
                this.audio.artworkError = message;
            }
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {

        final Audio512875 audio;

        final AudioItem item;

        TrackInfoCallback(final Audio512875 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Closes dialog 3 before dialog 2 is shown with the looked-up values.
            audio.removeDialog(3);
            audio.onTrackInfoLookupFinished();
            audio.infoLocation = item.location;
            // On a null result the fields are cleared, so the dialog never shows values left over from
            // an earlier track.
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoTitle = info.title;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoTitle = "";
            }
            // The comment is always cleared, since TrackInfo supplies none here.
            audio.infoComment = "";
            audio.infoDisplayName = item.displayName;
            // This text goes to the old dialog, if any, which prepareTrackInfoDialog then drops;
            // onCreateDialog applies the same fields to the new one.
            audio.applyTrackInfo();
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    static final class NoTrackInfo implements Runnable {

        final Audio512875 audio;

        final AudioItem item;

        NoTrackInfo(final Audio512875 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Used when no track info is available: the dialog shows only the item's location and
            // display name, with every other field empty.
            audio.removeDialog(3);
            audio.onTrackInfoLookupFinished();
            // Preparing first leaves trackInfoDialog null, so applyTrackInfo below fills nothing
            // and the text is applied in onCreateDialog.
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

    /**
     * Outcome for a failed tag read: the info fields and showingTrackInfo stay as they were.
     */
    static final class TrackInfoFailed implements Runnable {
        final Audio512875 audio;

        TrackInfoFailed(final Audio512875 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Closes dialog 3.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
