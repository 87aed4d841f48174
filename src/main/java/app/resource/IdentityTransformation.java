/*
 * A single shared Transformation2 that returns each resource as given and adds nothing to the
 * digest.
 */
package app.resource;

import app.engine.Resource;
import app.image.Transformation2;

import android.content.Context;

import java.security.MessageDigest;

public final class IdentityTransformation
        implements Transformation2 {
    /**
     * The private constructor makes this the only instance.
     */
    private static final Transformation2 instance = new IdentityTransformation();

    private IdentityTransformation() {
    }

    public static IdentityTransformation getInstance() {
        return (IdentityTransformation) instance;
    }

    /**
     * Nothing is written, so every use of this transformation hashes the same.
     */
    @Override
    public void updateDigest(MessageDigest messageDigest) {
    }

    // Returns the resource unchanged.
    @Override
    public Resource transform(Context context, Resource resource, int n2, int n3) {
        return resource;
    }
}
