/*
 * Adapts java.net.URL models to the registry's UrlModel-to-InputStream loader by wrapping each URL
 * in a UrlModel and forwarding the size and options unchanged. handles accepts every URL, so the
 * choice of what can be fetched is left to the delegate.
 */
package app.loader;

import app.model.LoaderRegistry;
import app.model.ModelLoader;
import app.model.ModelLoaderFactory;
import app.model.UrlModel;

import app.image.Options;

import java.io.InputStream;
import java.net.URL;

public class UrlLoader implements ModelLoader {
    private final ModelLoader delegate;

    public static class Factory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(LoaderRegistry multiFactory) {
            return new UrlLoader(multiFactory.getModelLoader(UrlModel.class, InputStream.class));
        }
    }

    public UrlLoader(ModelLoader delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildUrlLoadDataForUrl((URL) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return isSupported((URL) model);
    }

    public LoadData buildUrlLoadDataForUrl(URL url, int width, int height, Options options) {
        return delegate.buildLoadData(new UrlModel(url), width, height, options);
    }

    public boolean isSupported(URL url) {
        return true;
    }
}
