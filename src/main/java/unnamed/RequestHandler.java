/*
 * Base for the loader's source handlers: canHandleRequest chooses the handler and load opens the
 * stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the stream for the requests it can handle. The loader uses the first handler that can.
 */
abstract class RequestHandler {
    public abstract boolean canHandleRequest(ImageRequest data);

    /**
     * The returned stream belongs to the loader from then on, and it is closed after decoding.
     */
    public abstract Result load(ImageRequest request, int networkPolicy) throws IOException;

    static final class Result {
        final InputStream stream;
        final ImageLoader.LoadSource loadSource;

        Result(InputStream stream, ImageLoader.LoadSource loadSource) {
            this.stream = stream;
            this.loadSource = loadSource;
        }
    }
}
