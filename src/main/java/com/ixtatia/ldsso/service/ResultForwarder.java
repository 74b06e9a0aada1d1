/*
 * Success callback for the long update that follows a successful load of the stored list. It
 * rebroadcasts a non-null package list and ignores null. Unlike the other success handlers it
 * neither promotes a revision nor touches the loading screen, which onHandleIntent had already
 * hidden.
 */
package com.ixtatia.ldsso.service;

import app.legal.model.LegalInfoPackageList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ResultForwarder extends Lambda<Unit> implements Function1<LegalInfoPackageList, Unit> {
    final LegalInfoBroadcaster broadcaster;

    ResultForwarder(LegalInfoBroadcaster broadcaster) {
        super(1);
        this.broadcaster = broadcaster;
    }

    @Override
    public Unit invoke(LegalInfoPackageList packageList) {
        forwardResult(packageList);
        return Unit.INSTANCE;
    }

    public final void forwardResult(LegalInfoPackageList packageList) {
        if (packageList != null)
            broadcaster.sendLegalInfoPackageList(packageList);
    }
}
