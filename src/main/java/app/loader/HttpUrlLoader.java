/*
 * Turns a UrlModel into load data fetched over HTTP by HttpFetcher, using a read timeout taken
 * from the TIMEOUT option, which defaults to 2500. Before fetching, each model is looked up in a
 * ModelCache, so an equal model seen earlier is reused in place of the new instance.
 */
package app.loader;

import app.fetch.HttpFetcher;

import app.model.LoaderRegistry;
import app.model.ModelCache;
import app.model.ModelLoader;
import app.model.ModelLoaderFactory;
import app.model.UrlModel;

import app.image.Option;
import app.image.Options;

public class HttpUrlLoader implements ModelLoader {
    public static final Option TIMEOUT = Option.forKeyValue("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", Integer.valueOf(2500));
    private final ModelCache loader;

    public static class Factory implements ModelLoaderFactory {
        /**
         * One cache per factory, shared by every loader that factory builds, so equal URLs map to
         * the same model across them.
         */
        private final ModelCache cache = new ModelCache(500L);

        @Override
        public ModelLoader build(LoaderRegistry multiFactory) {
            return new HttpUrlLoader(cache);
        }
    }

    public HttpUrlLoader(ModelCache loader) {
        this.loader = loader;
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildUrlLoadData((UrlModel) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return isSupported((UrlModel) model);
    }


    public LoadData buildUrlLoadData(UrlModel url, int width, int height, Options options) {
        UrlModel urlModel = url;
        // Reuse an equal cached model, or remember this one
        if (loader != null) {
            // Width and height are passed as 0 on both get and put, so entries are keyed by the
            // model alone and not by the requested size.
            UrlModel cached = (UrlModel) loader.get(urlModel, 0, 0);
            if (cached == null) {
                this.loader.put(urlModel, 0, 0, urlModel);
            } else {
                urlModel = cached;
            }
        }
        return new LoadData(urlModel, new HttpFetcher(urlModel, ((Integer) options.get(TIMEOUT)).intValue()));
    }

    public boolean isSupported(UrlModel model) {
        // Every UrlModel is accepted.
        return true;
    }
}
