package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class AssetRequestHandler extends RequestHandler {
    private static final int ASSET_PREFIX_LENGTH = "file:///android_asset/".length();
    private final AssetManager assetManager;

    public AssetRequestHandler(Context context) {
        this.assetManager = context.getAssets();
    }

    static String getFilePath(ImageRequest request) {
        return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }

    @Override
    public boolean canHandleRequest(ImageRequest data) {
        Uri uri = data.uri;
        // The empty-segment check keeps get(0) from throwing on a bare file: URI.
        return "file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public RequestHandler.Result load(ImageRequest request, int networkPolicy) throws IOException {
        return new RequestHandler.Result(assetManager.open(getFilePath(request)), ImageLoader.LoadSource.DISK);
    }
}
