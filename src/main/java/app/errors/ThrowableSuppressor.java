/*
 * Marks one throwable as suppressed by another by calling Throwable.addSuppressed through
 * reflection. The nested MethodCache looks the method up once, when it is first used. Any failure,
 * including a checked reflection exception, is rethrown unchecked through sneakyThrow.
 */
package app.errors;

import app.collections.BaseSupport;
import app.lang.Preconditions;
import app.suppression.ReflectiveSuppression;
import app.suppression.SuppressionStrategy;

import java.lang.reflect.Method;

public class ThrowableSuppressor {

    public void addSuppressed(
            final Throwable cause,
            final Throwable exception
    ) {
        try {
            Preconditions.checkNotNull(cause, "cause");
            Preconditions.checkNotNull(exception, "exception");

            final Method addSuppressedMethod = MethodCache.addSuppressedMethod;
            // If the lookup found no matching method, the call does nothing.
            if (addSuppressedMethod != null) {
                // An exception thrown by addSuppressed itself, such as one for self-suppression,
                // arrives wrapped in InvocationTargetException and is rethrown in that wrapper.
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // rethrows the reflection exceptions without declaring them
            throw sneakyThrow(thrown);
        }
    }

    public SuppressionStrategy createStrategy() {
      return new ReflectiveSuppression();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class MethodCache {
        private MethodCache() {
        }

        public static final MethodCache INSTANCE = new MethodCache();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            // This runs once, on the first access to this class's fields; getMethods covers public
            // methods only.
            final Method[] throwableMethods = Throwable.class.getMethods();
            Preconditions.checkExpressionNotNull(throwableMethods, "throwableMethods");
            Method addSuppressed = null;
            for (Method it : throwableMethods) {
                if (Preconditions.areEqual(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    Preconditions.checkExpressionNotNull(parameterTypes, "it.parameterTypes");
                    // A match needs BaseSupport.singleType of the parameter types to equal
                    // Throwable.class.
                    if (Preconditions.areEqual(BaseSupport.singleType(parameterTypes), Throwable.class)) {
                        addSuppressed = it;
                        break;
                    }
                }
            }
            addSuppressedMethod = addSuppressed;
            Method getSuppressed = null;
            for (Method it : throwableMethods) {
                // getSuppressed is matched by name alone.
                if (Preconditions.areEqual(it.getName(), "getSuppressed")) {
                    getSuppressed = it;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }

    }
}
