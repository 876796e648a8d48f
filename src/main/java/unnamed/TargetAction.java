/*
 * Delivers a load to an ImageTarget, turning the error resource into a drawable only when a
 * failure is reported, and does nothing once the target is gone.
 */
package unnamed;

import android.graphics.Bitmap;

class TargetAction extends Action<ImageTarget> {
    TargetAction(ImageLoader loader, ImageTarget target, ImageRequest request, int networkPolicy, int errorResId,
                 String key) {
        super(loader, target, request, 0, networkPolicy, errorResId, null, key, null, false);
    }

    @Override
    void complete(Bitmap result, ImageLoader.LoadSource from) {
        ImageTarget target = getTarget();
        if (target != null) {
            target.onBitmapLoaded(result, from);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    void error() {
        ImageTarget target = getTarget();
        if (target != null) {
            // The error drawable is looked up only when a failure happens, and null is passed when
            // no error image was set.
            target.onBitmapFailed(errorResId != 0 ? loader.context.getResources().getDrawable(errorResId) : null);
        }
    }
}
