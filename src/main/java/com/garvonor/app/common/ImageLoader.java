package com.garvonor.app.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.garvonor.app.LogoLoadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows logos. A logo bundled in the assets (logos/ plus the last path segment of its url) or
 * already cached by AQuery is set at once; any other is loaded through AQuery. When all pending
 * loads are done and at least one of them brought an image, the registered callbacks are told
 * once and forgotten.
 */
public class ImageLoader {

    private static final String ASSET_DIR = "logos/";

    private static ImageLoader instance;

    private final AQuery aquery;
    private final List<LogoLoadCallback> callbacks = new ArrayList<LogoLoadCallback>();
    private int pendingCount;
    private boolean loadedAny;

    private ImageLoader(Context context) {
        aquery = new AQuery(context.getApplicationContext());
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns true when the image was set before returning. A null or empty url throws
     * NullPointerException.
     */
    public boolean load(String url, ImageView view, AssetManager assets) {
        if (url.length() == 0) {
            throw new NullPointerException("no logo url");
        }
        String assetName = ASSET_DIR + Uri.parse(url).getLastPathSegment();
        try {
            InputStream in = assets.open(assetName);
            try {
                view.setImageBitmap(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            // not bundled
        }
        Bitmap cached = aquery.getCachedImage(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return true;
        }
        pendingCount++;
        aquery.id(view).image(url, true, true, 0, 0, new LogoCallback());
        return false;
    }

    public boolean loadImage(String url, ImageView view, AssetManager assets) {
        return load(url, view, assets);
    }

    public boolean displayImage(String url, ImageView view, AssetManager assets) {
        return load(url, view, assets);
    }

    public void registerCallback(LogoLoadCallback callback) {
        callbacks.add(callback);
    }

    private void onLoadFinished(Bitmap bitmap) {
        pendingCount--;
        if (bitmap != null) {
            loadedAny = true;
        }
        if (pendingCount == 0) {
            List<LogoLoadCallback> waiting = new ArrayList<LogoLoadCallback>(callbacks);
            callbacks.clear();
            // After loads that all failed, a callback would only start the same loads again.
            if (loadedAny) {
                loadedAny = false;
                for (LogoLoadCallback callback : waiting) {
                    callback.onLogosLoaded();
                }
            }
        }
    }

    /**
     * AQuery calls skip instead of callback when the view has moved on to another url; both end
     * a pending load.
     */
    private class LogoCallback extends BitmapAjaxCallback {

        @Override
        protected void callback(String url, ImageView view, Bitmap bitmap, AjaxStatus status) {
            super.callback(url, view, bitmap, status);
            onLoadFinished(bitmap);
        }

        @Override
        protected void skip(String url, Bitmap bitmap, AjaxStatus status) {
            super.skip(url, bitmap, status);
            onLoadFinished(bitmap);
        }
    }
}
