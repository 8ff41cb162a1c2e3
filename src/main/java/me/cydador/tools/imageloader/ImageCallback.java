package me.cydador.tools.imageloader;

import android.graphics.Bitmap;

/**
 * Receives the bitmap that {@link ILoader#getImage} fetched, or null when it failed.
 */
public interface ImageCallback {

    /**
     * FrescoLoader calls this on the main thread, as its tests check.
     */
    void onBitmap(Bitmap bitmap);
}
