/*
 * Describes one pending image load: it holds the request, the cache and network policy flags, the
 * error fallback, a key and a tag, plus flags for cancelled and replaying. Subclasses decide what
 * complete and error do with the result. The target is held only weakly, through an
 * ActionReference tied to the loader's reference queue.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class Action<T> {
    final ImageLoader loader;
    final ImageRequest request;
    final WeakReference<T> target;
    final boolean skipMemoryCache;
    final int memoryPolicy;
    final int networkPolicy;
    final int errorResId;
    final Drawable errorDrawable;
    final String key;
    final Object tag;
    boolean cancelled;
    boolean replaying;

    Action(ImageLoader loader, T target, ImageRequest request,
           int memoryPolicy, int networkPolicy, int errorResId, Drawable errorDrawable, String key, Object tag,
           boolean skipMemoryCache) {
        this.loader = loader;
        this.request = request;
        // When the target is garbage-collected, this reference is put on loader.referenceQueue,
        // and its action field leads back to this Action.
        this.target = target == null ? null : new ActionReference<>(this, target, loader.referenceQueue);
        this.memoryPolicy = memoryPolicy;
        this.networkPolicy = networkPolicy;
        this.skipMemoryCache = skipMemoryCache;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.key = key;
        // With no tag given, the action tags itself, so getTag never returns null.
        this.tag = (tag != null ? tag : this);
    }

    abstract void complete(Bitmap result, ImageLoader.LoadSource from);

    abstract void error();

    void cancel() {
        cancelled = true;
    }

    ImageRequest getRequest() {
        return request;
    }

    T getTarget() {
        // Null both when no target was given and when the weakly held target has already been
        // collected.
        return target == null ? null : target.get();
    }

    String getKey() {
        return key;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean willReplay() {
        return replaying;
    }

    int getMemoryPolicy() {
        return memoryPolicy;
    }

    int getNetworkPolicy() {
        return networkPolicy;
    }

    ImageLoader getLoader() {
        return loader;
    }

    ImageLoader.Priority getPriority() {
        return request.priority;
    }

    Object getTag() {
        return tag;
    }

    static class ActionReference<M> extends WeakReference<M> {
        final Action action;

        public ActionReference(Action referent, M r, ReferenceQueue<? super M> q) {
            super(r, q);
            this.action = referent;
        }
    }
}
