/*
 * Turns a resource into a drawable resource by calling DrawableResources.create with the Resources
 * given at construction; the options are ignored.
 */
package app.transcode;

import app.image.Options;

import app.resource.Resource;

import decode.DrawableResources;

import android.content.res.Resources;

import app.util.Preconditions;

public class ResourceTranscoder implements Transcoder {
    private final Resources resources;

    public ResourceTranscoder(Resources resources) {
        this.resources = (Resources) Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return DrawableResources.create(resources, toTranscode);
    }
}
