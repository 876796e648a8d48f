/*
 * with() returns one shared loader, and load() returns a RequestBuilder whose into() checks
 * fromMemory first. For ImageView targets, into() also registers the action through replaceAction.
 * On a miss, submit fails offline actions at once and queues the rest. Each queued action runs
 * hunt on a worker thread, which picks the first RequestHandler that accepts the URI, decodes the
 * image, caches it under the action's key, and posts complete or error to the main thread.
 * Cancellation from a newer request for the same view, or from a collected target, is checked both
 * before the work and again just before delivery.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's one image loader. Reads and decodes on a small pool of background threads, keeps
 * decoded bitmaps in memory by key, and hands results to their actions on the main thread.
 */
public class ImageLoader {
    /** Where a delivered bitmap came from. */
    public enum LoadSource { MEMORY, DISK, NETWORK }

    /** Every request runs at the same priority; Action reports it. */
    public enum Priority { NORMAL }

    /**
     * Created lazily in with() and kept for the life of the process.
     */
    private static ImageLoader singleton;

    final Context context;
    /**
     * Action's references arrive here once their targets are collected. The queue is polled only
     * in submit, so those cancellations take effect only when the next request is submitted.
     */
    final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    /**
     * The asset handler is asked before the network handler. A URI that neither accepts makes hunt
     * fail with an IOException.
     */
    private final List<RequestHandler> requestHandlers;
    /**
     * Keys come from RequestBuilder.createKey, so one URL requested at two sizes makes two
     * separate entries.
     */
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * Every delivery goes through this handler, so views and viewActions are only touched on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three loads run at once. Further requests wait in the pool's unbounded queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Daemon threads never keep the process alive.
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    // The latest action for each ImageView; touched on the main thread only.
    private final Map<ImageView, Action<ImageView>> viewActions = new WeakHashMap<>();

    private ImageLoader(Context context) {
        this.context = context;
        this.requestHandlers = Arrays.asList(new AssetRequestHandler(context), new NetworkRequestHandler());
        // An eighth of the heap, counted in bytes.
        this.memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Synchronized so that two threads calling at once cannot create two loaders. Keeping the
     * application context means the singleton never holds an activity.
     */
    public static synchronized ImageLoader with(Context context) {
        if (singleton == null) {
            singleton = new ImageLoader(context.getApplicationContext());
        }
        return singleton;
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(this, Uri.parse(url));
    }

    /**
     * Returns null on a miss. A hit also marks the entry as recently used, which protects it from
     * eviction.
     */
    Bitmap fromMemory(String key) {
        return memoryCache.get(key);
    }

    /**
     * A recycled ImageView gets a new action; the one it had before delivers nothing.
     */
    void replaceAction(ImageView view, Action<ImageView> action) {
        // viewActions is a WeakHashMap, so a view that is collected drops its entry. Cancelling
        // the previous action stops hunt from later drawing an older image over this one.
        Action<ImageView> previous = viewActions.put(view, action);
        if (previous != null) {
            previous.cancel();
        }
    }

    /**
     * Called on the main thread after a memory miss. An offline action fails at once; any other
     * is read and decoded in the background.
     */
    void submit(final Action<?> action) {
        // Actions whose target was collected are cancelled so the workers skip them.
        Reference<?> collected;
        while ((collected = referenceQueue.poll()) != null) {
            ((Action.ActionReference<?>) collected).action.cancel();
        }
        // The memory lookup has already missed by the time an action gets here, so an offline
        // action gets its error on the calling thread and never reaches the pool.
        if (NetworkPolicy.isOffline(action.getNetworkPolicy())) {
            action.error();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                hunt(action);
            }
        });
    }

    private void hunt(final Action<?> action) {
        // Skips actions cancelled while they waited in the queue, so no stream is opened for them.
        if (action.isCancelled()) {
            return;
        }
        Bitmap bitmap = null;
        LoadSource source = null;
        try {
            ImageRequest request = action.getRequest();
            // handlerFor throws when no handler matches, and the catch below turns that into an
            // error delivery.
            RequestHandler.Result result = handlerFor(request).load(request, action.getNetworkPolicy());
            bitmap = decode(result.stream, request);
            source = result.loadSource;
            // The bitmap is cached even if the action was cancelled during the load, so a later
            // request for the same key hits memory.
            memoryCache.put(action.getKey(), bitmap);
        } catch (IOException e) {
            Log.w("ImageLoader", "Failed to load " + action.getRequest().uri, e);
        }
        final Bitmap loaded = bitmap;
        final LoadSource from = source;
        // Posted on failure too. Cancellation is checked again on the main thread because
        // replaceAction may have run while the load was in progress.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (action.isCancelled()) {
                    return;
                }
                if (loaded != null) {
                    action.complete(loaded, from);
                } else {
                    action.error();
                }
            }
        });
    }

    private RequestHandler handlerFor(ImageRequest request) throws IOException {
        for (RequestHandler handler : requestHandlers) {
            if (handler.canHandleRequest(request)) {
                return handler;
            }
        }
        throw new IOException("No handler for " + request.uri);
    }

    /**
     * Decodes the whole stream and closes it. With a resize, it first samples down by powers of
     * two while the image stays at least the target size, then scales to the exact size.
     */
    private static Bitmap decode(InputStream stream, ImageRequest request) throws IOException {
        // The whole stream is buffered because the bytes are decoded twice, once for bounds and
        // once for pixels, and a stream can only be read once.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closes the stream even when reading fails, which also releases the network handler's
            // stream.
            stream.close();
        }
        byte[] bytes = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (request.hasSize()) {
            options.inJustDecodeBounds = true;
            // In bounds-only mode nothing is allocated. The call only fills in outWidth and
            // outHeight.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = 1;
            // Example: a 2000x1500 image with a 300x200 target. At sample 1 both halves (1000x750)
            // still cover the target, so the sample becomes 2. At 2 the quarters (500x375) also
            // cover it, so it becomes 4. At 4, 2000/8 is 250, below 300, so the loop stops. The
            // image is decoded at 500x375 and then scaled to 300x200. A target larger than the
            // image leaves the sample at 1, and the image is scaled up.
            while (options.outWidth / (options.inSampleSize * 2) >= request.targetWidth
                    && options.outHeight / (options.inSampleSize * 2) >= request.targetHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // BitmapFactory returns null for bytes it cannot decode, and that becomes an error
        // delivery.
        if (bitmap == null) {
            throw new IOException("Not an image: " + request.uri);
        }
        if (request.hasSize()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, request.targetWidth, request.targetHeight, true);
        }
        return bitmap;
    }
}
