package app.callback;

public interface Mapper<P, D> {
    /** Returns the mapped model. */
    D apply(P param);
}
