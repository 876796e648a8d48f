/*
 * Carries the URI and target size of one load from RequestBuilder to the handlers and the decoder,
 * and never changes after construction.
 */
package unnamed;

import android.net.Uri;

/**
 * What to load and at what size. A width and height of 0 mean no resize.
 */
final class ImageRequest {
    final Uri uri;
    final int targetWidth;
    final int targetHeight;
    final ImageLoader.Priority priority = ImageLoader.Priority.NORMAL;

    ImageRequest(Uri uri, int targetWidth, int targetHeight) {
        this.uri = uri;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    boolean hasSize() {
        // Only the width is checked, because RequestBuilder.resize always sets both dimensions to
        // positive values together.
        return targetWidth != 0;
    }
}
