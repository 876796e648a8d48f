/*
 * Callback for RequestBuilder.into(ImageTarget), invoked through TargetAction. A memory hit calls
 * only onBitmapLoaded; a miss calls onPrepareLoad first, then exactly one of the other two.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Receives a load's result on the main thread. The loader holds it weakly, so the caller must keep
 * it alive until the result comes.
 */
public interface ImageTarget {
    /**
     * loadSource is MEMORY for a hit served inside into(); otherwise it is the source the request
     * handler reported.
     */
    void onBitmapLoaded(Bitmap bitmap, ImageLoader.LoadSource loadSource);

    /** The drawable is the error image, or null if none was set. */
    void onBitmapFailed(Drawable errorDrawable);

    /** Called at once on a memory miss, with the placeholder or null. */
    void onPrepareLoad(Drawable placeholder);
}
