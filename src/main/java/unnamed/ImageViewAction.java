/*
 * Delivers a load to an ImageView: complete sets the bitmap and error sets the error resource, and
 * both do nothing once the view is gone.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

class ImageViewAction extends Action<ImageView> {
    ImageViewAction(ImageLoader loader, ImageView view, ImageRequest request, int networkPolicy, int errorResId,
                    String key) {
        // Passes on the key built by RequestBuilder, so the cache entry written in hunt and the
        // entry looked up in into() agree.
        super(loader, view, request, 0, networkPolicy, errorResId, null, key, null, false);
    }

    @Override
    void complete(Bitmap result, ImageLoader.LoadSource from) {
        // getTarget returns null once the view has been collected, and then nothing is set.
        ImageView view = getTarget();
        if (view != null) {
            view.setImageBitmap(result);
        }
    }

    /**
     * Shows the error image; without one the placeholder stays.
     */
    @Override
    void error() {
        ImageView view = getTarget();
        if (view != null && errorResId != 0) {
            view.setImageResource(errorResId);
        }
    }
}
