/*
 * Builds load data for URIs that UriUtils treats as stream URIs, keyed on the URI and fetched
 * through a stream fetcher. Data is produced only when the requested size is valid and the
 * MediaOptions.DURATION option is exactly -1. In every other case buildLoadData returns null.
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

import decode.MediaOptions;

import app.key.UriKey;

public class StreamUriLoader implements ModelLoader {
    private final Context appContext;

    public static class Factory implements ModelLoaderFactory {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(LoaderRegistry multiFactory) {
            return new StreamUriLoader(context);
        }
    }

    public StreamUriLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataForStream((Uri) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return isStreamUri((Uri) model);
    }

    public LoadData buildLoadDataForStream(Uri uri, int width, int height, Options options) {
        // An absent duration option also gives null, because isSizeUnknown is false for it.
        if (!UriUtils.isValidDimensions(width, height) || !isSizeUnknown(options)) {
            return null;
        }
        return new LoadData(new UriKey(uri), DataFetchers.createStreamFetcher(appContext, uri));
    }

    public boolean isStreamUri(Uri uri) {
        return UriUtils.isStreamUri(uri);
    }

    // True only when the option is set to -1
    private boolean isSizeUnknown(Options options) {
        Long l = (Long) options.get(MediaOptions.DURATION);
        return l != null && l.longValue() == -1;
    }
}
