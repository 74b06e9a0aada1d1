/*
 * Runs one update round. It reads the stored revision and asks the status fetcher with it. Only
 * when the server's revision is higher does the package fetcher download the configured languages,
 * and the result is saved before it is reported. Both fetchers report asynchronously through
 * callbacks, and every failure, whether from either fetch or from saving, ends in the one onError.
 * finishUpdate stops whatever is still in flight.
 */
package com.ixtatia.ldsso.service;

import android.net.Uri;

import app.download.LegalInfoPackageFetcher;
import app.download.LegalStatusFetcher;
import app.legal.model.LegalInfoPackageList;
import app.legal.model.LegalStatus;
import app.storage.LegalInfoStore;

import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Checks the server's legal status against the stored list and downloads the packages of a newer
 * revision. A downloaded list is saved as the available revision; it becomes current at the next
 * promote.
 */
final class LegalInfoUpdater {
    private final Uri uri;
    private final String appIdentifier;
    private final List<String> languages;
    private final LegalInfoStore store;
    private final LegalStatusFetcher legalStatusFetcher;
    private final LegalInfoPackageFetcher legalInfoPackageFetcher;

    LegalInfoUpdater(Uri uri, String appIdentifier, List<String> languages, LegalInfoStore store,
                     LegalStatusFetcher legalStatusFetcher, LegalInfoPackageFetcher legalInfoPackageFetcher) {
        this.uri = uri;
        this.appIdentifier = appIdentifier;
        this.languages = languages;
        this.store = store;
        this.legalStatusFetcher = legalStatusFetcher;
        this.legalInfoPackageFetcher = legalInfoPackageFetcher;
    }

    /**
     * Fetches the status with the given connect and read timeouts. A newer revision is downloaded,
     * saved and handed to onSuccess; with no newer revision onSuccess gets null.
     */
    void update(int connectTimeout, int readTimeout, Function1<? super LegalInfoPackageList, Unit> onSuccess,
                Function1<? super Exception, Unit> onError) {
        int last;
        try {
            // If no list is stored yet, or it cannot be read, the round falls back to the unset
            // revision and goes on against that value.
            last = store.loadPackageList(appIdentifier).getLegalStatus().getRevision();
        } catch (IOException | ClassNotFoundException e) {
            last = LegalStatus.CREATOR.getUnsetRevision();
        }
        // Copied into a final local so the lambdas below can capture it.
        final int storedRevision = last;
        legalStatusFetcher.fetch(storedRevision, uri, connectTimeout, readTimeout, status -> {
            // Strictly greater: an equal revision never triggers a download.
            if (status.getRevision() > storedRevision) {
                legalInfoPackageFetcher.fetch(status, uri, languages, connectTimeout, readTimeout, list -> {
                    try {
                        // The list is saved before onSuccess runs, so the callback sees a list
                        // already persisted. A failed save calls onError instead, and onSuccess is
                        // skipped.
                        store.savePackageList(appIdentifier, list);
                    } catch (IOException e) {
                        return onError.invoke(e);
                    }
                    return onSuccess.invoke(list);
                }, onError);
            } else {
                onSuccess.invoke(null);
            }
            // Java lambdas standing in for Kotlin's Function1 must return Unit.INSTANCE.
            return Unit.INSTANCE;
        }, onError);
    }

    /**
     * Cancels the status request and the package downloads that are still running.
     */
    void finishUpdate() {
        legalStatusFetcher.cancel();
        legalInfoPackageFetcher.cancelAll();
    }
}
