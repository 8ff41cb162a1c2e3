/*
 * Shows the loader end to end on a host machine: it starts Fresco with native code off, displays
 * one image in two kinds of view and fetches it once as a bitmap. Each result is appended to a
 * shared list by a callback. The main looper is pumped until three results arrive or ten seconds
 * pass. The results are then printed in the order they came.
 */
package com.cydador.imageloader.fresco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

import java.util.ArrayList;
import java.util.List;

import me.cydador.tools.imageloader.ImageLoaderOptions;
import me.cydador.tools.imageloader.LoaderCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's use of FrescoLoader, under Robolectric: shows the image given as -Dimage (a file path
 * or an http URL) in a SimpleDraweeView and in a plain ImageView, and fetches it as a Bitmap.
 * Run: mvn -B -q test -Dtest=Example -Dimage=/path/to/picture.png
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        // Null when -Dimage is not given; it is passed on unchanged to both display and getImage.
        String image = System.getProperty("image");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fresco's native libraries do not exist on this host.
        SoLoader.setInTestMode();
        // Must come after SoLoader.setInTestMode and before any view or loader call, since the
        // views and pipeline need an initialized Fresco.
        Fresco.initialize(activity, ImagePipelineConfig.newBuilder(activity)
                .experiment().setNativeCodeDisabled(true).build());

        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        final List<String> answers = new ArrayList<>();
        FrescoLoader loader = new FrescoLoader();
        // Both views get a fixed 200 by 200 size, because a wrap_content side without an aspect
        // ratio makes display throw IllegalArgumentException.
        for (View view : new View[] {new SimpleDraweeView(activity), new ImageView(activity)}) {
            content.addView(view, new FrameLayout.LayoutParams(200, 200));
            // The simple class name tells the two display answers apart in the output.
            final String name = view.getClass().getSimpleName();
            loader.display(new ImageLoaderOptions(view).setUrl(image).setLoaderCallBack(new LoaderCallBack() {
                @Override
                public void onSuccess() {
                    answers.add(name + ": success");
                }

                @Override
                public void onFail() {
                    answers.add(name + ": failure");
                }
            }));
        }
        // A null size asks for the image at its own size; the answer gives width by height, or
        // null when the fetch failed.
        loader.getImage(image, null, bitmap -> answers.add("getImage: "
                + (bitmap == null ? "null" : bitmap.getWidth() + " x " + bitmap.getHeight())));

        // Three is the two display callbacks plus the getImage one; idle runs the callbacks posted
        // to the main thread, and sleep gives background decoding time.
        for (long end = System.currentTimeMillis() + 10000; answers.size() < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fewer than three lines appear when the deadline passed first.
        for (String answer : answers) {
            System.out.println(answer);
        }
    }
}
