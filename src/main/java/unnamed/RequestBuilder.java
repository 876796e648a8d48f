/*
 * Collects the URI, network policy flags, size, placeholder and error image, then into() builds an
 * action and a cache key. On a memory hit the result is delivered at once. On a miss it shows the
 * placeholder and hands the action to the loader. Each builder is meant to be used for a single
 * call to into().
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * One image request being set up; into() starts it. A memory hit is delivered at once, without
 * the placeholder.
 */
public class RequestBuilder {
    private final ImageLoader loader;
    private final Uri uri;
    /**
     * A bit set that only grows: each call ORs more flags in and none are ever cleared.
     */
    private int networkPolicy;
    /**
     * Zero means no resize until resize() is called.
     */
    private int targetWidth;
    private int targetHeight;
    private int placeholderResId;
    private Drawable placeholderDrawable;
    private int errorResId;

    RequestBuilder(ImageLoader loader, Uri uri) {
        this.loader = loader;
        this.uri = uri;
    }

    public RequestBuilder networkPolicy(NetworkPolicy policy, NetworkPolicy... additional) {
        networkPolicy |= policy.flag;
        for (NetworkPolicy other : additional) {
            networkPolicy |= other.flag;
        }
        return this;
    }

    public RequestBuilder resize(int targetWidth, int targetHeight) {
        // Rejecting zero matters because a zero width is how ImageRequest.hasSize tells that no
        // resize was asked for.
        if (targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("Resize needs a positive width and height.");
        }
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        return this;
    }

    public RequestBuilder placeholder(int placeholderResId) {
        this.placeholderResId = placeholderResId;
        return this;
    }

    public RequestBuilder placeholder(Drawable placeholderDrawable) {
        this.placeholderDrawable = placeholderDrawable;
        return this;
    }

    public RequestBuilder error(int errorResId) {
        this.errorResId = errorResId;
        return this;
    }

    /**
     * Images are never faded in, so this changes nothing; it is kept for callers that ask for no
     * fade.
     */
    public RequestBuilder noFade() {
        return this;
    }

    public void into(ImageView target) {
        ImageViewAction action = new ImageViewAction(loader, target, createRequest(), networkPolicy, errorResId,
                createKey());
        // Registered before the memory check, so even a cache hit cancels a load still pending for
        // this view.
        loader.replaceAction(target, action);
        if (!servedFromMemory(action)) {
            target.setImageDrawable(placeholder());
            loader.submit(action);
        }
    }

    /**
     * No replaceAction here, so two loads into the same target can both deliver.
     */
    public void into(ImageTarget target) {
        TargetAction action = new TargetAction(loader, target, createRequest(), networkPolicy, errorResId,
                createKey());
        if (!servedFromMemory(action)) {
            target.onPrepareLoad(placeholder());
            loader.submit(action);
        }
    }

    private boolean servedFromMemory(Action<?> action) {
        Bitmap cached = loader.fromMemory(action.getKey());
        if (cached != null) {
            action.complete(cached, ImageLoader.LoadSource.MEMORY);
        }
        return cached != null;
    }

    private ImageRequest createRequest() {
        return new ImageRequest(uri, targetWidth, targetHeight);
    }

    // The same url at another size is a different bitmap.
    private String createKey() {
        return targetWidth == 0 ? uri.toString() : uri + "\n" + targetWidth + "x" + targetHeight;
    }

    @SuppressWarnings("deprecation")
    private Drawable placeholder() {
        // A placeholder resource wins over a drawable when both are set. With neither set the
        // result is null, which clears the view.
        return placeholderResId != 0 ? loader.context.getResources().getDrawable(placeholderResId) : placeholderDrawable;
    }
}
