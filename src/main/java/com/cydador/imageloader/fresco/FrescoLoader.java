/*
 * Shows images through the Fresco pipeline for an ImageLoaderOptions request, either on a
 * SimpleDraweeView or on any other View through a DraweeHolder kept in the view's tag. display
 * turns the options into a URI and builds or updates a drawee hierarchy for placeholder, failure
 * image, rounding and aspect ratio. It pairs that hierarchy with a controller from
 * buildController, which carries resize, static-decoding and callback settings. For plain views,
 * the holder's top-level drawable goes into the view through setImage, and ViewStatesListener
 * keeps the holder in step with the view's attach state. getImage fetches a decoded bitmap with no
 * view, while cleanMemory, pause and resume act on the shared pipeline.
 */
package com.cydador.imageloader.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import me.cydador.tools.imageloader.ILoader;
import me.cydador.tools.imageloader.ImageCallback;
import me.cydador.tools.imageloader.ImageLoaderOptions;

public class FrescoLoader implements ILoader {




    @Override
    public void display(@NonNull final ImageLoaderOptions options) {

        if (options==null){
            return;
        }

        StringBuilder url = null;
        View targetView = options.getTargetView();

        if (options.getResourceId() != -1) {
            url = new StringBuilder("res://");
            url.append(targetView.getContext().getPackageName()).append("/").append(options.getResourceId());
        } else if (!TextUtils.isEmpty(options.getUrl())&&Uri.parse(options.getUrl()).getScheme()==null) {
            url = new StringBuilder("file://");
            url.append(options.getUrl());
        }else {
            url = new StringBuilder(options.getUrl());
        }

        if (url==null){
            return;
        }
        final Uri uri = Uri.parse(url.toString());

        //目标View是一个SimpleDraweeView
        if (targetView instanceof SimpleDraweeView) {
            SimpleDraweeView draweeView = (SimpleDraweeView) targetView;
            GenericDraweeHierarchyBuilder builder = null;
            GenericDraweeHierarchy hierarchy = null;
            // Only one of builder and hierarchy is set here. A view without a hierarchy gets a
            // fresh builder, and a view with one has that hierarchy edited in place by the
            // branches below.
            if (!draweeView.hasHierarchy()){
                 builder = GenericDraweeHierarchyBuilder.newInstance(targetView.getContext().getResources());
            }else {
                hierarchy = draweeView.getHierarchy();
            }

            // A positive ratio always forces a builder, even when the view already has a
            // hierarchy. From here on, every setting goes to the builder, and the view gets a
            // newly built hierarchy at the end instead of an edited one.
            if (options.getAspectRatio()>0){
                if (builder==null){
                    builder = GenericDraweeHierarchyBuilder.newInstance(targetView.getContext().getResources());
                }
                builder.setDesiredAspectRatio(options.getAspectRatio());
                // The view measures by its own ratio, not the builder's.
                draweeView.setAspectRatio(options.getAspectRatio());
                hierarchy = builder.build();
            }

            if (options.getHolderDrawable() != -1) {
                if (builder != null) {
                    builder.setPlaceholderImage(options.getHolderDrawable());
                } else {
                    hierarchy.setPlaceholderImage(options.getHolderDrawable());
                }
            }
            if (options.getErrorDrawable() != -1) {
                if (builder != null) {
                    builder.setFailureImage(options.getErrorDrawable());
                } else {
                    hierarchy.setFailureImage(options.getErrorDrawable());
                }
            }
            // When both circle and corner radius are requested, the radius block runs second and
            // its RoundingParams replace the circle ones.
            if (options.isCircle()) {
                RoundingParams params = new RoundingParams();
                if (builder != null) {
                    builder.setRoundingParams(params.setRoundAsCircle(true));
                } else {
                    hierarchy.setRoundingParams(params.setRoundAsCircle(true));
                }
            }
            if (options.needImageRadius()){
                RoundingParams params = RoundingParams.fromCornersRadius(options.getImageRadius());
                if (builder != null) {
                    builder.setRoundingParams(params);
                } else {
                    hierarchy.setRoundingParams(params);
                }
            }

            // A non-null builder means the view's hierarchy must be replaced, because settings
            // made on the builder have no effect until it is built and set.
            if (builder!=null){
                draweeView.setHierarchy(builder.build());
            }

            PipelineDraweeControllerBuilder controllerBuilder = buildController(options, uri);

            // Passing the current controller as the old one lets Fresco reuse it instead of
            // allocating a new one for each call on the same view.
            DraweeController draweeController = controllerBuilder
                    .setOldController(draweeView.getController())
                    .build();
            draweeView.setController(draweeController);
            return;
        }


        //目标View不是SimpleDraweeView,使用DraweeHolder方式显示图片
        ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
        // Throws before any work when the view has no layout params, or when WRAP_CONTENT is used
        // in a way the aspect ratio cannot resolve.
        checkLayoutParams(layoutParams, options.getAspectRatio());

        GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyBuilder
                .newInstance(targetView.getContext().getResources());

        // The holder is cached on the view under R.id.drawee_holder, so repeated display calls on
        // one view reuse the same holder. Null means this view has never been shown through this
        // path.
        DraweeHolder holder = (DraweeHolder) targetView.getTag(R.id.drawee_holder);

        if (options.getHolderDrawable() != -1) {
            builder.setPlaceholderImage(options.getHolderDrawable());
        }
        if (options.getErrorDrawable() != -1) {
            builder.setFailureImage(options.getErrorDrawable());
        }
        if (options.isCircle()) {
            RoundingParams params = new RoundingParams();
            builder.setRoundingParams(params.setRoundAsCircle(true));
        }
        if (options.needImageRadius()){
            RoundingParams params = RoundingParams.fromCornersRadius(options.getImageRadius());
            builder.setRoundingParams(params);
        }

        // For a plain view the hierarchy is always rebuilt from scratch, so options left out of
        // this call do not carry over from an earlier call.
        if (options.getAspectRatio() > 0) {
            builder.setDesiredAspectRatio(options.getAspectRatio());
        }


        GenericDraweeHierarchy hierarchy = builder.build();

        PipelineDraweeControllerBuilder controllerBuilder = buildController(options, uri);

        DraweeController controller;
        // A new holder gets this hierarchy and one listener for the view's attach state; a reused
        // holder gets the new hierarchy and keeps its listener.
        if (holder == null) {
            holder = DraweeHolder.create(hierarchy, options.getTargetView().getContext());
            targetView.addOnAttachStateChangeListener(new ViewStatesListener(holder));

            controller = controllerBuilder.build();
        } else {
            holder.setHierarchy(hierarchy);
            controller = controllerBuilder
                    .setOldController(holder.getController())
                    .build();
        }
        holder.setController(controller);
        holder.setController(controller);
        // The attach listener only reacts to later attach events. A view that is already on screen
        // must be attached to the holder here, or the image would not load until the view is
        // re-attached.
        if (ViewCompat.isAttachedToWindow(targetView)) {
            holder.onAttach();
        }
        targetView.setTag(R.id.drawee_holder, holder);
        // The holder's top-level drawable changes as the image loads, so the view shows the
        // placeholder, the final image or the failure image through this one drawable.
        setImage(targetView, holder.getTopLevelDrawable());

    }

    @NonNull
    private PipelineDraweeControllerBuilder buildController(@NonNull final ImageLoaderOptions options, Uri uri) {
        // The later setImageRequest call replaces the request that setUri builds, so the resize
        // and decode options below are the ones the pipeline uses.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true);
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        // Resize options ask the pipeline to decode at about the given width and height rather
        // than the full source size.
        if (options.getImageSize() != null) {
            ResizeOptions resizeOptions = new ResizeOptions(options.getImageSize().getWidth(),
                    options.getImageSize().getHeight());
            requestBuilder.setResizeOptions(resizeOptions);
        }
        // Unless GIF playback is requested, animated sources are decoded as a static image, so
        // autoplay only takes effect when isAsGif is true.
        if (!options.isAsGif()) {
            requestBuilder.setImageDecodeOptions(ImageDecodeOptions.newBuilder().setForceStaticImage(true).build());
        }
        ImageRequest request = requestBuilder.build();
        controllerBuilder.setImageRequest(request);

        // Only the final result and the failure are passed on to the callback. Submit,
        // intermediate and release events are ignored.
        if (options.getLoaderCallBack()!=null){
            controllerBuilder.setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {

                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, final Animatable anim) {
                    options.getLoaderCallBack().onSuccess();
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {

                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    options.getLoaderCallBack().onFail();
                }

                @Override
                public void onRelease(String id) {

                }
            });
        }
        return controllerBuilder;
    }


    private void checkLayoutParams(ViewGroup.LayoutParams layoutParams, float aspectRatio) {
        if (isInvalidLayoutParams(layoutParams, aspectRatio)) {
            throw new IllegalArgumentException(
                    "Fresco 框架要求显示 View 的宽高不能同时是 WRAP_CONTENT，如果有一个WRAP_CONTENT，需要" + "配置宽高比。");
        }
    }

    /**
     * Because && binds tighter than ||, this reads as: both sides WRAP_CONTENT, or either side
     * WRAP_CONTENT with no positive ratio. Width WRAP_CONTENT with height 200 is invalid at ratio
     * 0 but valid at 1.5, and both WRAP_CONTENT is invalid at any ratio.
     */
    private boolean isInvalidLayoutParams(ViewGroup.LayoutParams layoutParams, float aspectRatio) {
        if (layoutParams == null) {
            return true;
        }
        return layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && layoutParams.height == ViewGroup.LayoutParams
                .WRAP_CONTENT || (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT || layoutParams.height ==
                ViewGroup.LayoutParams.WRAP_CONTENT) && aspectRatio <= 0;
    }


    /**
     * Drives the holder's onAttach and onDetach from the view's window attachment, so the holder's
     * image is attached while the view is shown and detached when it leaves the window. One
     * instance is added per holder, when the holder is created.
     */
    public class ViewStatesListener implements View.OnAttachStateChangeListener {
        private DraweeHolder holder;

        public ViewStatesListener(DraweeHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            holder.onAttach();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            holder.onDetach();
        }
    }


    @Override
    public void cleanMemory(Context context) {
        // Clears only the pipeline's memory caches; disk caches are left as they are.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    @Override
    public void pause(Context context) {
        // Pauses the shared pipeline, which affects every Fresco request in the process and not
        // just those of the given context.
        Fresco.getImagePipeline().pause();
    }

    @Override
    public void resume(Context context) {
        Fresco.getImagePipeline().resume();
    }

    @Override
    public void getImage(String urlOrPath, final ImageLoaderOptions.ImageSize imageSize, final ImageCallback callback) {
        // Nothing is fetched when there is no callback or no path, and in that case the callback
        // is never invoked.
        if (callback==null||TextUtils.isEmpty(urlOrPath)){
            return;
        }
        BaseBitmapDataSubscriber bitmapDataSubscriber = new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // Fresco releases the pipeline's bitmap after this method returns, so a mutable
                // copy is handed to the callback. A null result is passed on as null.
                Bitmap copy = null;
                if (bitmap!=null){
                    copy = bitmap.copy(bitmap.getConfig(),true);
                }
                callback.onBitmap(copy);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // A failed fetch is reported as a null bitmap, the same value a missing result
                // gives.
                callback.onBitmap(null);
            }
        };

        Uri uri = null;

        // Same rule as in display: a string without a scheme is treated as a local file path.
        if (Uri.parse(urlOrPath).getScheme()==null){
            uri = Uri.parse("file://"+urlOrPath);
        }else {
            uri = Uri.parse(urlOrPath);
        }

        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (imageSize!=null){
            ResizeOptions resizeOptions = new ResizeOptions(imageSize.getWidth(),imageSize.getHeight());
            requestBuilder = requestBuilder.setResizeOptions(resizeOptions);
        }

        ImageRequest request = requestBuilder.build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(request, null);
        // With this executor, the subscriber runs right away when the result arrives on the UI
        // thread and is posted to it otherwise, so the callback always runs on the UI thread.
        dataSource.subscribe(bitmapDataSubscriber, UiThreadImmediateExecutorService.getInstance());
    }

    @Override
    public void setImage(View view, Drawable drawable) {
        // An ImageView receives the drawable as its content; any other view shows it as its
        // background, stretched to the view's bounds.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

}
