package app.image;

import resource.Resource;

import android.content.Context;

public interface Transformation2 extends Key {

    /** Returns a transformed resource for the given parameters. */
    Resource transform(Context ctx, Resource toTransform, int outWidth, int outHeight);

}
