/*
 * Records a suppressed exception through Kotlin's platform layer, skipping self-suppression.
 */
package stdlib;

import kotlin.internal.PlatformImplementationsKt;

class ExceptionUtils {
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        // Throwable.addSuppressed rejects a throwable suppressing itself with
        // IllegalArgumentException, so that case is skipped.
        if (throwable != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(throwable, exception);
        }
    }
}
