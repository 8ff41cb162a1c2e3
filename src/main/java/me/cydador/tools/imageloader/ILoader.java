package me.cydador.tools.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An image loader: shows images in views, fetches decoded bitmaps and controls its pipeline.
 */
public interface ILoader {

    void display(ImageLoaderOptions options);

    void cleanMemory(Context context);

    void pause(Context context);

    void resume(Context context);

    /**
     * urlOrPath may be a file path or an http URL, and imageSize may be null, as in the tests.
     */
    void getImage(String urlOrPath, ImageLoaderOptions.ImageSize imageSize, ImageCallback callback);

    void setImage(View view, Drawable drawable);
}
