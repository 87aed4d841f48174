/*
 * Builds a Policy for an image from its info and whether it has alpha.
 */
package app.policy;

import app.image.ImageInfo;

public interface PolicyProvider {
    Policy create(ImageInfo imageInfo, boolean hasAlpha);
}
