package app.callback;

public interface Merger<T1, T2, C> {
    /** Returns a combined object. */
    C combine(T1 t1, T2 t2);
}
