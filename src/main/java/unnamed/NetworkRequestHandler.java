/*
 * Fetches http and https URIs with HttpURLConnection and hands the open response stream to the
 * loader, which reads and closes it.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class NetworkRequestHandler extends RequestHandler {
    @Override
    public boolean canHandleRequest(ImageRequest data) {
        String scheme = data.uri.getScheme();
        // The scheme is compared exactly as written in the URI, so only lowercase schemes match.
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * Offline requests never get here: the loader serves them from memory or fails them.
     */
    @Override
    public Result load(ImageRequest request, int networkPolicy) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        // A timeout throws an IOException subclass, which the loader reports as an error.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Reading the response code is what sends the request.
        int code = connection.getResponseCode();
        // HttpURLConnection follows same-protocol redirects by itself, so a 3xx code reaching this
        // point is one it did not follow, and it fails like a 4xx or 5xx.
        if (code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + request.uri);
        }
        return new Result(connection.getInputStream(), ImageLoader.LoadSource.NETWORK);
    }
}
