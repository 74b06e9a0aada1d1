/*
 * Failure callback for the long-timeout update that runs after the stored legal info loaded
 * successfully. It only writes the exception message to the debug log under the service tag, and
 * because it keeps no state a single shared instance serves every call.
 */
package com.ixtatia.ldsso.service;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FailureLogger extends Lambda<Unit> implements Function1<Exception, Unit> {
    public static final FailureLogger INSTANCE = new FailureLogger();

    FailureLogger() {
        super(1);
    }

    @Override
    public Unit invoke(Exception e) {
        logFailure(e);
        return Unit.INSTANCE;
    }

    public final void logFailure(Exception e) {
        Log.d(LDSSOService.getTag(), "Update failed: " + e.getMessage());
    }
}
