// Stand-in for the analytics library's crash reporter: reports nothing, hands the exception to the previous handler.
package tracker;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionReporter(MultiviewListenerHolder tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (previous != null) previous.uncaughtException(t, e);
    }
}
