/*
 * Reports how many processors the Java runtime says are available.
 */
package R;

abstract class CpuUtils {
    static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
