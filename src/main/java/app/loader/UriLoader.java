/*
 * Adapts android Uri models with an http or https scheme to the registry's UrlModel-to-InputStream
 * loader. It turns the Uri's string form into a UrlModel and forwards the size and options
 * unchanged.
 */
package app.loader;

import app.model.LoaderRegistry;
import app.model.ModelLoader;
import app.model.ModelLoaderFactory;
import app.model.UrlModel;

import app.image.Options;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UriLoader implements ModelLoader {
    /**
     * Matched exactly, so an upper-case scheme such as "HTTP" is not accepted, and a Uri with no
     * scheme gives false.
     */
    private static final Set SUPPORTED_SCHEMES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"http", "https"})));
    private final ModelLoader delegate;

    public static class Factory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(LoaderRegistry multiFactory) {
            // The delegate is looked up from the registry when the loader is built.
            return new UriLoader(multiFactory.getModelLoader(UrlModel.class, InputStream.class));
        }
    }

    public UriLoader(ModelLoader delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildUrlLoadDataForUri((Uri) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return isSupported((Uri) model);
    }

    public LoadData buildUrlLoadDataForUri(Uri uri, int width, int height, Options options) {
        // Whatever the delegate returns, including null, is passed back unchanged.
        return delegate.buildLoadData(new UrlModel(uri.toString()), width, height, options);
    }

    public boolean isSupported(Uri uri) {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }
}
