/*
 * Loads one image off the main thread: doInBackground opens the first given URL and decodes its
 * stream into a Bitmap, and onPostExecute puts that bitmap into the ImageView given to the
 * constructor.
 */
package ru.lanvolor.player.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.d("IMAGE", urls[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed load, which is logged under IMAGE, or data that cannot be decoded gives null,
        // and the view keeps whatever it showed before.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
