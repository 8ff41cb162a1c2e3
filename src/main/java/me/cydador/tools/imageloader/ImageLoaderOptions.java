/*
 * Carries every setting for one display call as a mutable builder: each setter stores its value
 * and returns the same object so calls can be chained, and each getter returns the stored value or
 * its default. Only the target view is fixed at construction, and every other field may be set any
 * number of times before the options reach a loader, with the last value winning. The nested
 * ImageSize is an immutable width and height pair that display and getImage use.
 */
package me.cydador.tools.imageloader;

import android.view.View;

/**
 * What {@link ILoader#display} shows and how: the target view, the image (a resource id, a file
 * path or a URL) and how it is drawn. Unset values are -1 for ids, 0 for the ratio and radius,
 * and null for the size and callback.
 */
public class ImageLoaderOptions {

    /**
     * Final, so one options object always describes exactly one view.
     */
    private final View targetView;
    /**
     * -1 means no resource; the tests pass platform ids such as android.R.drawable.star_big_on
     * here.
     */
    private int resourceId = -1;
    private String url;
    /**
     * 0 means no ratio; FrescoLoaderTest sets 2 on a 200-pixel-wide view whose height is
     * wrap_content and expects a height of 100.
     */
    private float aspectRatio;
    private int holderDrawable = -1;
    private int errorDrawable = -1;
    /**
     * When a radius above 0 is also set, FrescoLoaderTest expects the corner radius to take the
     * place of the circle.
     */
    private boolean circle;
    private float imageRadius;
    private ImageSize imageSize;
    private boolean asGif;
    /**
     * Stays null unless set, in which case nothing is told about the load.
     */
    private LoaderCallBack loaderCallBack;

    public ImageLoaderOptions(View targetView) {
        this.targetView = targetView;
    }

    public View getTargetView() {
        return targetView;
    }

    public int getResourceId() {
        return resourceId;
    }

    public ImageLoaderOptions setResourceId(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ImageLoaderOptions setUrl(String url) {
        this.url = url;
        return this;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public ImageLoaderOptions setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public int getHolderDrawable() {
        return holderDrawable;
    }

    public ImageLoaderOptions setHolderDrawable(int holderDrawable) {
        this.holderDrawable = holderDrawable;
        return this;
    }

    public int getErrorDrawable() {
        return errorDrawable;
    }

    public ImageLoaderOptions setErrorDrawable(int errorDrawable) {
        this.errorDrawable = errorDrawable;
        return this;
    }

    public boolean isCircle() {
        return circle;
    }

    public ImageLoaderOptions setCircle(boolean circle) {
        this.circle = circle;
        return this;
    }

    /**
     * Only a strictly positive radius counts, so setting 0 or a negative value turns rounded
     * corners off again.
     */
    public boolean needImageRadius() {
        return imageRadius > 0;
    }

    public float getImageRadius() {
        return imageRadius;
    }

    public ImageLoaderOptions setImageRadius(float imageRadius) {
        this.imageRadius = imageRadius;
        return this;
    }

    public ImageSize getImageSize() {
        return imageSize;
    }

    public ImageLoaderOptions setImageSize(ImageSize imageSize) {
        this.imageSize = imageSize;
        return this;
    }

    public boolean isAsGif() {
        return asGif;
    }

    public ImageLoaderOptions setAsGif(boolean asGif) {
        this.asGif = asGif;
        return this;
    }

    public LoaderCallBack getLoaderCallBack() {
        return loaderCallBack;
    }

    public ImageLoaderOptions setLoaderCallBack(LoaderCallBack loaderCallBack) {
        this.loaderCallBack = loaderCallBack;
        return this;
    }

    /**
     * A size in pixels that the image is resized to when it is decoded.
     */
    public static class ImageSize {

        /**
         * Both sides are stored as given, with no check that they are positive.
         */
        private final int width;
        private final int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
