/*
 * Checks FrescoLoader against a real Fresco pipeline under Robolectric, using a 30 by 20 PNG
 * written to a temporary folder before each test. Callbacks are recorded by Calls and waited for
 * by pumping the main looper, because results come through main-thread posts. The tests cover
 * display into SimpleDraweeView and into other views through a DraweeHolder kept in a view tag,
 * aspect ratio, getImage copies, pause and resume, cleanMemory and setImage.
 */
package com.cydador.imageloader.fresco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.cydador.tools.imageloader.ImageCallback;
import me.cydador.tools.imageloader.ImageLoaderOptions;
import me.cydador.tools.imageloader.LoaderCallBack;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrescoLoaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test method, so each test gets its own loader.
     */
    private final FrescoLoader loader = new FrescoLoader();
    private Activity activity;
    private FrameLayout content;
    private String png;

    /** Records every callback, and whether each came on the main thread. */
    private static class Calls implements LoaderCallBack, ImageCallback {
        final List<Object> got = new ArrayList<>();
        /**
         * Starts true and is ANDed on every call, so one callback off the main thread makes it
         * false for good.
         */
        boolean onMain = true;

        private void add(Object call) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            got.add(call);
        }

        @Override
        public void onSuccess() {
            add("success");
        }

        @Override
        public void onFail() {
            add("fail");
        }

        @Override
        public void onBitmap(Bitmap bitmap) {
            add(bitmap);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts Fresco again with native code off, since the host has no native
        // libraries.
        SoLoader.setInTestMode();
        Fresco.initialize(activity, ImagePipelineConfig.newBuilder(activity)
                .experiment().setNativeCodeDisabled(true).build());
        content = new FrameLayout(activity);
        activity.setContentView(content);
        // A fresh file per test; its 30 by 20 size is what the bounds and bitmap assertions check.
        png = temp.newFile("image.png").getPath();
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The fixed layout size is what lets Fresco measure the view; see
     * holderNeedsSizeOrAspectRatio.
     */
    private <T extends View> T attach(T view, int width, int height) {
        content.addView(view, new FrameLayout.LayoutParams(width, height));
        return view;
    }

    /** Pumps the main looper until the calls count n, or for millis at most; returns what came. */
    private static List<Object> await(Calls calls, int n, long millis) throws InterruptedException {
        // Returns the live list, which can hold fewer than n entries if the deadline passed, or
        // more if extra calls came in the same idle.
        for (long end = System.currentTimeMillis() + millis; calls.got.size() < n && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return calls.got;
    }

    /**
     * A new Calls per call keeps callbacks from an earlier display out of the result; only the
     * first callback is waited for, up to ten seconds.
     */
    private List<Object> display(ImageLoaderOptions options) throws InterruptedException {
        Calls calls = new Calls();
        loader.display(options.setLoaderCallBack(calls));
        return await(calls, 1, 10000);
    }

    /** Layer 5 of a GenericDraweeHierarchy's fade drawable holds its failure image. */
    private static boolean hasFailureImage(GenericDraweeHierarchy hierarchy) {
        // The casts throw ClassCastException if the hierarchy's drawables are laid out
        // differently.
        Drawable fade = ((ForwardingDrawable) hierarchy.getTopLevelDrawable()).getDrawable();
        return ((ArrayDrawable) fade).getDrawable(5) != null;
    }

    @Test
    public void displayShowsImageInSimpleDraweeView() throws Exception {
        SimpleDraweeView view = attach(new SimpleDraweeView(activity), 200, 200);
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        // CENTER keeps the image at its own size, so the actual image bounds equal the file's 30
        // by 20 rather than a size scaled to 200.
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
        assertEquals("[success]", display(new ImageLoaderOptions(view).setUrl(png).setCircle(true)
                .setHolderDrawable(android.R.drawable.star_big_off)
                .setErrorDrawable(android.R.drawable.star_big_on)).toString());
        RectF bounds = new RectF();
        hierarchy.getActualImageBounds(bounds);
        assertEquals(30, bounds.width(), 0);
        assertEquals(20, bounds.height(), 0);
        // The view's own hierarchy got the options in place.
        assertSame(hierarchy, view.getHierarchy());
        assertTrue(hierarchy.hasPlaceholderImage() && hasFailureImage(hierarchy));
        assertTrue(hierarchy.getRoundingParams().getRoundAsCircle());

        // A missing file must report fail and not success, and a resource id alone must load.
        assertEquals("[fail]", display(new ImageLoaderOptions(view).setUrl(png + ".missing")).toString());
        assertEquals("[success]", display(new ImageLoaderOptions(view)
                .setResourceId(android.R.drawable.star_big_on)).toString());

        // Port 0 lets the system pick a free port; the handler serves the PNG bytes, so the http
        // path is tested without any outside network.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = Files.readAllBytes(new File(png).toPath());
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("[success]", display(new ImageLoaderOptions(view)
                    .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/image.png")).toString());
        } finally {
            // Runs in finally so the server stops even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aspectRatioGivesSimpleDraweeViewNewHierarchyWithAllOptions() throws Exception {
        // With wrap_content height only the ratio sets the height: 200 wide divided by 2 gives the
        // 100 checked below.
        SimpleDraweeView view = attach(new SimpleDraweeView(activity), 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        GenericDraweeHierarchy old = view.getHierarchy();
        display(new ImageLoaderOptions(view).setUrl(png).setAspectRatio(2).setCircle(true).setImageRadius(8)
                .setHolderDrawable(android.R.drawable.star_big_off).setErrorDrawable(android.R.drawable.star_big_on));
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        // A different object shows the ratio path builds a new hierarchy and does not reuse the
        // view's own.
        assertNotSame(old, hierarchy);
        assertTrue(hierarchy.hasPlaceholderImage() && hasFailureImage(hierarchy));
        // The corner radius replaces the circle.
        assertFalse(hierarchy.getRoundingParams().getRoundAsCircle());
        assertEquals(8, hierarchy.getRoundingParams().getCornersRadii()[0], 0);
        assertEquals(100, view.getHeight());
    }

    @Test
    public void displayShowsImageInOtherViewsThroughDraweeHolder() throws Exception {
        ImageView image = attach(new ImageView(activity), 200, 200);
        assertEquals("[success]", display(new ImageLoaderOptions(image).setUrl(png)).toString());
        // For a view that is not a SimpleDraweeView the holder lives in the view's tag, and the
        // second display must reuse that same holder.
        DraweeHolder holder = (DraweeHolder) image.getTag(R.id.drawee_holder);
        assertSame(holder.getTopLevelDrawable(), image.getDrawable());
        assertTrue(((GenericDraweeHierarchy) holder.getHierarchy()).hasImage());
        display(new ImageLoaderOptions(image).setUrl(png));
        assertSame(holder, image.getTag(R.id.drawee_holder));

        View plain = attach(new View(activity), 200, 200);
        assertEquals("[success]", display(new ImageLoaderOptions(plain).setUrl(png)).toString());
        // A plain View has no image drawable, so the holder's drawable must become its background.
        assertSame(((DraweeHolder) plain.getTag(R.id.drawee_holder)).getTopLevelDrawable(), plain.getBackground());
    }

    @Test
    public void holderNeedsSizeOrAspectRatio() {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Each case has at least one wrap_content side and no ratio, and display must throw at
        // once, before any load starts.
        for (int[] size : new int[][] {{wrap, wrap}, {100, wrap}, {wrap, 100}}) {
            try {
                loader.display(new ImageLoaderOptions(attach(new View(activity), size[0], size[1])).setUrl(png));
                fail("no aspect ratio for " + size[0] + "x" + size[1]);
            } catch (IllegalArgumentException expected) {
                // Fresco cannot measure that view.
            }
        }
        View view = attach(new View(activity), 100, wrap);
        // A fixed width of 100 with a ratio of 1.5 is enough for the holder to be created.
        loader.display(new ImageLoaderOptions(view).setUrl(png).setAspectRatio(1.5f));
        assertTrue(view.getTag(R.id.drawee_holder) instanceof DraweeHolder);
    }

    @Test
    public void getImageGivesMutableBitmapCopyOnMainThread() throws Exception {
        Calls calls = new Calls();
        loader.getImage(png, null, calls);
        Bitmap bitmap = (Bitmap) await(calls, 1, 10000).get(0);
        assertEquals(30, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        // A copy outlives the pipeline's own bitmap.
        loader.cleanMemory(activity);
        assertTrue(bitmap.isMutable() && !bitmap.isRecycled() && calls.onMain);

        // A local path that holds the letters http is still a file.
        File folder = temp.newFolder("http");
        Files.copy(new File(png).toPath(), new File(folder, "image.png").toPath());
        Calls local = new Calls();
        loader.getImage(folder + "/image.png", null, local);
        assertTrue(await(local, 1, 10000).get(0) instanceof Bitmap);

        Calls missing = new Calls();
        loader.getImage(png + ".missing", null, missing);
        // Waiting for two calls over two seconds shows that a failed fetch gives exactly one null
        // and no second callback.
        assertEquals("[null]", await(missing, 2, 2000).toString());

        Calls empty = new Calls();
        // An empty path and a null callback must both pass without an exception, and the empty
        // path must give no callback within one second.
        loader.getImage("", null, empty);
        loader.getImage(png, null, null);
        assertTrue(await(empty, 1, 1000).isEmpty());
    }

    @Test
    public void pauseHoldsLoadsUntilResumeAndCleanMemoryEmptiesCache() throws Exception {
        SimpleDraweeView view = attach(new SimpleDraweeView(activity), 200, 200);
        Calls calls = new Calls();
        // While paused, display must give no callback within one second, and resume must then let
        // it succeed.
        loader.pause(activity);
        loader.display(new ImageLoaderOptions(view).setUrl(png).setLoaderCallBack(calls));
        assertTrue(await(calls, 1, 1000).isEmpty());
        loader.resume(activity);
        assertEquals("[success]", await(calls, 1, 10000).toString());

        Calls image = new Calls();
        loader.getImage(png, null, image);
        await(image, 1, 10000);
        Uri uri = Uri.fromFile(new File(png));
        // Uri.fromFile gives the file URI that the cache lookup is checked against.
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(uri));
        loader.cleanMemory(activity);
        assertFalse(Fresco.getImagePipeline().isInBitmapMemoryCache(uri));
    }

    @Test
    public void setImageSetsImageOfImageViewAndBackgroundOfOtherViews() {
        // setImage must work at once, with no looper pumping and on views that are not attached.
        Drawable drawable = new ColorDrawable(0xff00ff00);
        ImageView image = new ImageView(activity);
        View plain = new View(activity);
        loader.setImage(image, drawable);
        loader.setImage(plain, drawable);
        assertSame(drawable, image.getDrawable());
        assertSame(drawable, plain.getBackground());
    }
}
