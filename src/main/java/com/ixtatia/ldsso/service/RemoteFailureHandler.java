/*
 * Failure callback for the short update when no stored package list could be read. Whatever the
 * exception, it converts the bundled assets into packages and saves them for the app identifier
 * under a new LegalStatus. Only after that save does it promote the revision, broadcast that
 * acceptance is required, hide the loading screen and end the update through the updater.
 */
package com.ixtatia.ldsso.service;

import app.html.AssetFileReader;
import app.html.LegalInfoConverter;
import app.legal.model.LegalInfoPackage;
import app.legal.model.LegalInfoPackageList;
import app.legal.model.LegalStatus;
import app.storage.LegalInfoStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class RemoteFailureHandler extends Lambda<Unit> implements Function1<Exception, Unit> {
    final AssetFileReader assetFileReader;
    /**
     * Bundled package descriptors from the service intent, kept raw and converted only when a
     * failure occurs.
     */
    final ArrayList localLegalInfoPackageList;
    final LegalInfoStore store;
    final String appIdentifier;
    final LegalInfoBroadcaster broadcaster;
    final LegalInfoUpdater updater;

    RemoteFailureHandler(AssetFileReader assetFileReader, ArrayList localLegalInfoPackageList, LegalInfoStore store, String appIdentifier, LegalInfoBroadcaster broadcaster, LegalInfoUpdater updater) {
        super(1);
        this.assetFileReader = assetFileReader;
        this.localLegalInfoPackageList = localLegalInfoPackageList;
        this.store = store;
        this.appIdentifier = appIdentifier;
        this.broadcaster = broadcaster;
        this.updater = updater;
    }

    @Override
    public Unit invoke(Exception e) {
        handleFailure(e);
        return Unit.INSTANCE;
    }

    public final void handleFailure(Exception e) {
        try {
            // The new LegalStatus replaces any earlier status, since the saved list is built
            // entirely from bundled data.
            LegalStatus legalStatus = new LegalStatus();
            List<LegalInfoPackage> packages = LegalInfoConverter.instance.toLegalInfoEntries(assetFileReader, localLegalInfoPackageList);
            store.savePackageList(appIdentifier, new LegalInfoPackageList(legalStatus, packages));
        } catch (IOException ioException) {
            // Unreadable assets abort here with IllegalStateException; the broadcasts and
            // finishUpdate below are then skipped.
            throw new IllegalStateException("Some local legal files are not readable");
        }
        store.promoteAvailableRevision(appIdentifier);
        broadcaster.sendUpdateCheckCompleted(true);
        broadcaster.sendHideLoadingScreen();
        // Tells the updater the run is over once the fallback data is in place.
        updater.finishUpdate();
    }
}
