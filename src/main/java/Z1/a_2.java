package Z1;

import U1.n_2;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/*
 * Creates threads that all carry the same name and run at the default priority.
 */
public class a_2 implements ThreadFactory {
	private final String a;
    private final ThreadFactory b = Executors.defaultThreadFactory();

    public a_2(final String name) {
        n_2.j(name, "Name must not be null");
        this.a = name;
    }

    @Override
    public final Thread newThread(final Runnable r) {
        // Each task is wrapped in b_2, which resets the priority on the new thread. Every thread
        // gets the same name, so names do not tell threads apart.
        final Thread t = this.b.newThread(new b_2(r, 0));
        t.setName(this.a);
        return t;
    }
    
}
