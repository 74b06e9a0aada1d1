/*
 * Adapts an untyped Function1 into the loader's error callback and passes each exception on to it
 * unchanged.
 */
package app.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class LegalStatusErrorCallback extends Lambda<Unit> implements Function1<Exception, Unit> {

    final Function1 onError;

    LegalStatusErrorCallback(Function1 errorCallback) {
        super(1);
        onError = errorCallback;
    }

    @Override
    public Unit invoke(Exception it) {
        handleError(it);
        return Unit.INSTANCE;
    }

    public final void handleError(Exception it) {
        onError.invoke(it);
    }
}
