package stdlib;

import stdlib.platform.PlatformSupport;

class ExceptionUtils {
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        // Skips self-suppression, because Throwable.addSuppressed rejects it with
        // IllegalArgumentException.
        if (throwable != exception) {
            PlatformSupport.implementation.addSuppressed(throwable, exception);
        }
    }
}
