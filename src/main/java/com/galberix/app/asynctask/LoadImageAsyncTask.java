/*
 * Opens an HttpURLConnection to params[0] in doInBackground, decodes the stream with
 * BitmapFactory, and passes the Bitmap to the callback from onPostExecute on the UI thread.
 */
package com.galberix.app.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galberix.app.utils.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image URL into a Bitmap. The callback gets null when loading fails.
 */
public class LoadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private Context mContext;
    private ImageLoaderCallback mCallback;

    public LoadImageAsyncTask(Context context, ImageLoaderCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, so even a completed download
            // can give the callback null.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Log.e("LoadImage", "image load failed: " + e.getMessage());
            return null;
        } finally {
            // The connection is closed whether decoding succeeded or threw.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mCallback.onImageLoaded(bitmap);
    }

    public interface ImageLoaderCallback {
        void onImageLoaded(Bitmap bitmap);
    }
}
