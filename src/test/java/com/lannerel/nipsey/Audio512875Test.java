/*
 * Robolectric tests of the Audio512875 screen and some helpers it uses. They cover playlist load
 * status across two launches, artwork in list rows, the track-info dialog, the long-press download
 * and delete menu, ArtworkLoader error codes, and TrackInfo on files without a tag. Most tests
 * launch the screen through StartApp and give StartApp.run a condition to wait for before
 * asserting. The private helpers drive the list the way a user would: tapping rows, choosing
 * long-press menu items, and reading or dismissing the latest alert dialog.
 */
package com.lannerel.nipsey;

import static com.lannerel.nipsey.StartApp.launch;
import static com.lannerel.nipsey.StartApp.row;
import static com.lannerel.nipsey.StartApp.run;
import static com.lannerel.nipsey.StartApp.tracks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio512875Test {

    private static final String MORNING = "http://localhost:8731/tracks/morning.mp3";

    /**
     * Clears StartApp's services and drops any in-memory map for audio_cache.map, so that no test
     * inherits services or cache state from an earlier one.
     */
    @Before
    public void reset() {
        StartApp.services.clear();
        AudioCacheService.registerCache("audio_cache.map", null);
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() throws Exception {
        Audio512875 first = launch();
        // The first launch expands the playlist and then saves it; waiting for SAVED covers both
        // steps.
        run(() -> Audio512874_PlaylistManager.readStatus(first) == LoadStatus.SAVED);
        assertEquals(LoadStatus.SAVED, Audio512874_PlaylistManager.readStatus(first));
        assertEquals(3, tracks(first).getCount());
        assertEquals("Morning - Not downloaded", row(first, 0));

        // A second launch in the same test finds the file the first one saved, so it reports FRESH
        // instead of expanding again.
        Audio512875 second = launch();
        run(() -> tracks(second).getCount() == 3);
        assertEquals(LoadStatus.FRESH, Audio512874_PlaylistManager.readStatus(second));
        assertEquals("Night - Not downloaded", row(second, 2));
    }

    @Test
    public void artworkIsAppliedToItsRow() throws Exception {
        Audio512875 screen = launch();
        // Rows fill before their artwork arrives, so the wait needs both the row count and a
        // decoded bitmap in row 1.
        run(() -> tracks(screen).getCount() == 3 && artwork(screen, 1) instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) artwork(screen, 1)).getBitmap().getWidth());
        assertNull(screen.artworkError);
    }

    @Test
    public void trackInfoOfDownloadedAndNotDownloadedTracksAndUnreadableFile() throws Exception {
        Audio512875 screen = launch();
        run(() -> tracks(screen).getCount() == 3);
        // Noon is not downloaded, so there is no file to read tags from; Title, Artist and Album
        // stay empty while Location and Name still show.
        tap(screen, 1);
        assertEquals("Location: http://localhost:8731/tracks/noon.mp3\nName: Noon\nTitle: \nArtist: \n"
                + "Album: \nComment: ", info());
        close(screen);

        // Item 0 of the long-press menu downloads the track, and the row text changing to
        // Downloaded marks the end of the download.
        menu(screen, 0, 0);
        run(() -> row(screen, 0).equals("Morning - Downloaded"));
        tap(screen, 0);
        assertEquals("Location: " + MORNING + "\nName: Morning\nTitle: Morning\nArtist: Nipsey Stub Band\n"
                + "Album: Stub Sessions\nComment: ", info());
        close(screen);

        // Deleting the cached file behind the service's back leaves the track marked as
        // downloaded, so reading its tags fails.
        AudioCacheService cache = (AudioCacheService) StartApp.service(AudioCacheService.class.getName()).get();
        assertTrue(new File(cache.getFilePath(MORNING)).delete());
        // tap is not used here, because it waits for a dialog; a failed read shows a toast
        // instead.
        tracks(screen).performItemClick(null, 0, 0);
        run(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Night has no cached file to read, so its dialog still opens after the failed read above.
        tap(screen, 2);
        assertTrue(info().contains("Name: Night"));
    }

    @Test
    public void downloadFillsStatusAndDeleteRemovesIt() throws Exception {
        Audio512875 screen = launch();
        run(() -> tracks(screen).getCount() == 3);
        menu(screen, 0, 0);
        run(() -> row(screen, 0).equals("Morning - Downloaded"));
        AudioCacheService cache = (AudioCacheService) StartApp.service(AudioCacheService.class.getName()).get();
        File file = new File(cache.getFilePath(MORNING));
        assertEquals(8468, file.length());

        // Item 1 of the menu deletes the track, which removes the file and resets the row status.
        menu(screen, 0, 1);
        run(() -> row(screen, 0).equals("Morning - Not downloaded"));
        assertFalse(file.exists());
    }

    @Test
    public void artworkLoaderReportsFailedFetchAndNonImage() throws Exception {
        // as on a device: data that is not an image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // code stays 0 until a callback arrives, so the wait ends only once both loaders have
        // reported.
        Result missing = new Result(), html = new Result();
        new ArtworkLoader(missing).execute("http://localhost:8731/missing.png");
        new ArtworkLoader(html).execute("http://localhost:8731/");
        run(() -> missing.code != 0 && html.code != 0);
        // A fetch that fails reports -1, and a page that decodes to no image reports -3, both
        // through onMessage.
        assertEquals(-1, missing.code);
        assertEquals(-3, html.code);
    }

    @Test
    public void trackInfoIsNullWithoutTag() throws Exception {
        // Ten bytes is under the 128 that a tag needs, so read returns null on length alone; 300
        // zero bytes are long enough but do not start with TAG.
        File file = File.createTempFile("notag", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        assertNull(TrackInfo.read(file));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300]);
        }
        assertNull(TrackInfo.read(file));
    }

    /**
     * Returns the drawable of the artwork ImageView in the row view that StartApp.view gives for
     * this position.
     */
    private static Object artwork(Audio512875 screen, int position) {
        return ((ImageView) StartApp.view(screen, position).findViewById(R.id.artwork)).getDrawable();
    }

    /**
     * Clicks a row and waits for showingTrackInfo, so it suits only rows whose info can be shown.
     */
    private static void tap(Audio512875 screen, int position) throws Exception {
        tracks(screen).performItemClick(null, position, 0);
        run(() -> screen.showingTrackInfo);
        assertTrue(screen.showingTrackInfo);
    }

    /**
     * Dismisses the dialog and waits for the screen to clear its flag, so the next tap waits on a
     * new dialog.
     */
    private static void close(Audio512875 screen) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        run(() -> !screen.showingTrackInfo);
    }

    private static String info() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Long-presses the row through its listener and picks an item from the menu dialog; the tests
     * use 0 to download and 1 to delete.
     */
    private static void menu(Audio512875 screen, int position, int action) {
        ListView list = tracks(screen);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /**
     * Records the outcome: 1 for loaded artwork, otherwise the code passed to onMessage. It is
     * volatile so that the waiting check reads the latest value.
     */
    private static class Result implements ArtworkLoader.Callback {
        volatile int code;

        @Override
        public void onArtworkLoaded(Artwork artwork) {
            code = 1;
        }

        @Override
        public void onMessage(String message, int code) {
            this.code = code;
        }
    }
}
