/*
 * Success callback for the short update that runs when no stored package list could be read. A
 * non-null list promotes the available revision, then the update-check result, the hide of the
 * loading screen and the list itself are broadcast in that order. A null list is dropped and sends
 * nothing.
 */
package com.ixtatia.ldsso.service;

import app.legal.model.LegalInfoPackageList;
import app.storage.LegalInfoStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class LocalSuccessHandler extends Lambda<Unit> implements Function1<LegalInfoPackageList, Unit> {
    final LegalInfoStore store;
    final String appIdentifier;
    final LegalInfoBroadcaster broadcaster;

    LocalSuccessHandler(LegalInfoStore store, String appIdentifier, LegalInfoBroadcaster broadcaster) {
        super(1);
        this.store = store;
        this.appIdentifier = appIdentifier;
        this.broadcaster = broadcaster;
    }

    @Override
    public Unit invoke(LegalInfoPackageList packageList) {
        handleResult(packageList);
        return Unit.INSTANCE;
    }

    public final void handleResult(LegalInfoPackageList packageList) {
        if (packageList != null) {
            store.promoteAvailableRevision(appIdentifier);
            // Acceptance is reported as required without looking at the consent status inside the
            // fetched list.
            broadcaster.sendUpdateCheckCompleted(true);
            broadcaster.sendHideLoadingScreen();
            broadcaster.sendLegalInfoPackageList(packageList);
        }
    }
}
