/*
 * Fetches an image on a background thread and, back on the UI thread, hands the bitmap to
 * NotiSender.notifyNotification together with the notification fields that the constructor stored.
 * A null bitmap reaches it the same way whether the download failed or the bytes could not be
 * decoded.
 */
package com.dormedor.devicehelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a notification's picture in the background, then posts the notification with it, or
 * without it when the download fails.
 */
public class ImageDownloader extends AsyncTask<URL, Void, Bitmap> {
    static String TAG = "ImageDownloader";

    private Context context;
    private String title;
    private String message;
    private int notifyId;
    private String execParam;
    private String options;

    public ImageDownloader(Context context, String title, String message, int notifyId, String execParam, String options) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.notifyId = notifyId;
        this.execParam = execParam;
        this.options = options;
    }

    @Override
    protected Bitmap doInBackground(URL... urls) {
        try {
            // Only the first URL is read. Calling with no URLs throws here, and the catch below
            // turns that into a null bitmap.
            InputStream in = urls[0].openStream();
            try {
                // decodeStream returns null for data it cannot decode, so a broken image is posted
                // without a picture rather than reported as an error.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "download Err : " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        NotiSender.notifyNotification(context, title, message, bitmap, notifyId, execParam, options);
    }
}
