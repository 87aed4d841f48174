/*
 * Resource base that holds one object and returns it from get. It reports a fixed size of 1 and
 * the held object's runtime class, and releases nothing on recycle.
 */
package app.resource;

import app.engine.Resource;
import app.util.Preconditions;

public abstract class ResourceWrapper implements Resource {
    protected final Object value;

    public ResourceWrapper(Object obj) {
        this.value = Preconditions.checkNotNull(obj);
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public Class getResourceClass() {
        return this.value.getClass();
    }

    @Override
    public void recycle() {
    }

    @Override
    public final Object get() {
        return this.value;
    }
}
