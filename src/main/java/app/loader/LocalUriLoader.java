/*
 * Builds thumbnail load data for local media-store URIs. handles accepts only URIs that UriUtils
 * recognises as media-store URIs. buildLoadData keys the result on the URI and fetches through a
 * thumbnail fetcher.
 */
package app.loader;

import app.media.DataFetchers;
import app.media.UriUtils;

import app.model.LoaderRegistry;
import app.model.ModelLoader;
import app.model.ModelLoaderFactory;

import app.image.Options;

import android.content.Context;
import android.net.Uri;

import app.key.UriKey;

public class LocalUriLoader implements ModelLoader {
    private final Context appContext;

    public static class Factory implements ModelLoaderFactory {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(LoaderRegistry multiFactory) {
            return new LocalUriLoader(context);
        }
    }

    public LocalUriLoader(Context context) {
        // Holding the application context keeps the loader from retaining the caller's Activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataForUri((Uri) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return isLocalUri((Uri) model);
    }

    public LoadData buildLoadDataForUri(Uri uri, int width, int height, Options options) {
        // Returns null when UriUtils rejects the requested size, so this loader offers no data for
        // that request.
        if (!UriUtils.isValidDimensions(width, height)) {
            return null;
        }
        return new LoadData(new UriKey(uri), DataFetchers.createThumbnailFetcher(appContext, uri));
    }

    public boolean isLocalUri(Uri uri) {
        return UriUtils.isMediaStoreUri(uri);
    }
}
