/*
 * Runs ImageLoader end to end against an in-process HTTP server. The setup encodes a red 8x8
 * bitmap as PNG bytes, serves them under /img/, answers 404 elsewhere and counts every request.
 * Each test starts a load, then pumps the Robolectric main looper until the expected callback has
 * arrived. Together the tests cover delivery to an ImageView and to a target, placeholders, error
 * images, resizing and the memory cache under the offline policy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads a real 8x8 red PNG from a local server. Paths under /img/ serve it; any other path is a
 * 404. The loader is one per app and keeps its memory cache between tests, so each test uses
 * its own paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    /**
     * Incremented on the server's handler threads and read on the test thread. It proves that
     * offline loads never reach the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Context context;
    private ImageLoader loader;

    @Before
    public void setUp() throws IOException {
        // NATIVE graphics mode lets the bitmap hold and encode real pixels, so the decoded result
        // can be checked for red. PNG is lossless, so the quality value has no effect.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        final byte[] png = out.toByteArray();

        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                if (exchange.getRequestURI().getPath().startsWith("/img/")) {
                    // Sends the exact body length as Content-Length. The 404 branch passes -1,
                    // which means no body at all.
                    exchange.sendResponseHeaders(200, png.length);
                    OutputStream body = exchange.getResponseBody();
                    body.write(png);
                    body.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                // Closes the exchange in both branches, so the 404 response is completed too.
                exchange.close();
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // The class comment states that this loader is shared app-wide and keeps its cache, which
        // is why each test uses its own paths.
        loader = ImageLoader.with(context);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void loadsIntoImageViewAfterPlaceholder() throws Exception {
        final ImageView view = new ImageView(context);
        Drawable placeholder = new ColorDrawable(Color.GRAY);

        // The 8x8 image must arrive scaled to 4x4. The wait below looks for a BitmapDrawable, and
        // fading is switched off here.
        loader.load(url("/img/view.png")).resize(4, 4).noFade().placeholder(placeholder).into(view);

        // The placeholder is set within into() itself, before any request has been answered.
        assertSame(placeholder, view.getDrawable());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(4, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(0, 0));
    }

    @Test
    public void loadsIntoTargetAfterPrepare() throws Exception {
        final RecordingTarget target = new RecordingTarget();

        loader.load(url("/img/target.png")).into(target);

        // onPrepareLoad fires within into(). Without resize() the bitmap arrives at its full 8 px
        // width, reported as loaded from NETWORK.
        assertEquals(Arrays.asList("prepare"), target.events);
        awaitEvents(target, 2);
        assertEquals(Arrays.asList("prepare", "loaded NETWORK"), target.events);
        assertEquals(8, target.bitmap.getWidth());
    }

    @Test
    public void failedLoadShowsErrorImageAndReportsFailure() throws Exception {
        final ImageView view = new ImageView(context);
        final Drawable placeholder = new ColorDrawable(Color.GRAY);
        // Both /missing/ paths get a 404. The view is considered done once its drawable is no
        // longer the placeholder, and the target must see onBitmapFailed with a non-null error
        // drawable.
        loader.load(url("/missing/view.png")).placeholder(placeholder).error(android.R.drawable.ic_delete)
                .into(view);
        RecordingTarget target = new RecordingTarget();
        loader.load(url("/missing/target.png")).error(android.R.drawable.ic_delete).into(target);

        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() != placeholder;
            }
        });
        awaitEvents(target, 2);
        assertNotNull(view.getDrawable());
        assertEquals(Arrays.asList("prepare", "failed"), target.events);
        assertNotNull(target.errorDrawable);
    }

    @Test
    public void offlineMissesUntilNormalLoadCachesTheBitmap() throws Exception {
        String url = url("/img/offline.png");
        RecordingTarget miss = new RecordingTarget();
        // Nothing is cached yet for this path, so the offline load fails and the request count
        // stays 0.
        loader.load(url).networkPolicy(NetworkPolicy.OFFLINE).into(miss);
        awaitEvents(miss, 2);
        assertEquals(Arrays.asList("prepare", "failed"), miss.events);
        assertEquals(0, requests.get());

        RecordingTarget normal = new RecordingTarget();
        // A normal load fetches once and leaves the bitmap in the memory cache.
        loader.load(url).into(normal);
        awaitEvents(normal, 2);
        assertEquals(1, requests.get());

        RecordingTarget hit = new RecordingTarget();
        loader.load(url).networkPolicy(NetworkPolicy.OFFLINE).into(hit);
        // Checked with no wait at all: a memory hit is delivered within into(), without a prepare
        // event, and is the very bitmap the normal load got.
        assertEquals(Arrays.asList("loaded MEMORY"), hit.events);
        assertSame(normal.bitmap, hit.bitmap);
        assertEquals(1, requests.get());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void awaitEvents(final RecordingTarget target, final int count) throws Exception {
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return target.events.size() >= count;
            }
        });
    }

    private static void awaitMain(Callable<Boolean> done) throws Exception {
        // Allows 5 s in total. The looper is idled before the first check so that work already
        // posted runs; after that, each 20 ms sleep gives background threads time before the next
        // idle. The assertion fails once the deadline has passed.
        long deadline = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            assertTrue("timed out waiting for the main thread", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records each callback as a string, in the order it arrives, and keeps the last bitmap and
     * error drawable for the assertions.
     */
    private static class RecordingTarget implements ImageTarget {
        final List<String> events = new ArrayList<>();
        Bitmap bitmap;
        Drawable errorDrawable;

        @Override
        public void onBitmapLoaded(Bitmap bitmap, ImageLoader.LoadSource loadSource) {
            this.bitmap = bitmap;
            events.add("loaded " + loadSource);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            this.errorDrawable = errorDrawable;
            events.add("failed");
        }

        @Override
        public void onPrepareLoad(Drawable placeholder) {
            events.add("prepare");
        }
    }
}
