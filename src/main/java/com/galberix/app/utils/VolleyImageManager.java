/*
 * Lazily builds one Volley ImageLoader on AppController's request queue and returns that same
 * instance on every later call. Its ImageCache adapter forwards gets and puts to an LruCache keyed
 * by URL.
 */
package com.galberix.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.galberix.app.application.AppController;

/**
 * One ImageLoader for the app, on AppController's request queue, with an in-memory cache of
 * bitmaps sized to an eighth of the heap.
 */
public class VolleyImageManager {

    private static ImageLoader mImageLoader;

    public static synchronized ImageLoader getImageLoader(Context context) {
        if (mImageLoader == null) {
            // The cache is measured in kilobytes: maxMemory is in bytes, /1024 gives KB, /8 takes
            // an eighth. For example, a 256 MB heap gives 262144 KB / 8 = 32768 KB.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entries are sized in KB so they use the same unit as cacheSize; sizes in
                    // bytes would overflow the limit almost at once.
                    return bitmap.getByteCount() / 1024;
                }
            };
            mImageLoader = new ImageLoader(AppController.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}
