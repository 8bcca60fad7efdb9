package com.lannerel.nipsey;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image over HTTP off the UI thread, then tells its callback on the UI thread: the
 * artwork, or a message with code -1 when the fetch failed and -3 when the data is not an image.
 */
class ArtworkLoader extends AsyncTask<String, Void, Bitmap> {

    interface Callback {
        void onArtworkLoaded(Artwork artwork);

        void onMessage(String message, int code);
    }

    private final Callback callback;
    private String url;
    private IOException error;

    ArtworkLoader(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(final String... urls) {
        url = urls[0];
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        if (bitmap != null) {
            callback.onArtworkLoaded(new Artwork(bitmap));
        } else if (error != null) {
            callback.onMessage(url + ": " + error, -1);
        } else {
            callback.onMessage(url + ": not an image", -3);
        }
    }
}
