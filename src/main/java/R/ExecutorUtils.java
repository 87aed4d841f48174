/*
 * Shuts down an executor and blocks until it has terminated, waiting in one-day slices. An
 * executor that is already terminated, or the common ForkJoinPool on API levels above 23, is
 * returned from untouched.
 */
package R;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorUtils {
    public static void shutdownAndAwaitTermination(ExecutorService executorService) {
        // The shared common pool is left running
        if (Build.VERSION.SDK_INT > 23) {
            ForkJoinPool commonPool = ForkJoinPool.commonPool();
            if (executorService == commonPool) {
                return;
            }
        }
        boolean isTerminated = executorService.isTerminated();
        if (isTerminated) {
            return;
        }
        executorService.shutdown();
        boolean interrupted = false;
        // Loops until termination is confirmed; the first interrupt escalates to shutdownNow,
        // later ones are absorbed, and the thread's interrupt flag is restored on exit.
        while (!isTerminated) {
            try {
                isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
