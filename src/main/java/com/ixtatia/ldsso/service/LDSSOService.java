/*
 * Background worker that checks for updated legal info for one app identifier and reports progress
 * through local broadcasts. Callers go through Companion.start, which first checks that the
 * bundled legal files convert and then queues an intent carrying the app identifier and the
 * bundled package list. onHandleIntent builds the remote base URI, the store, the fetchers and the
 * updater, and promotes any available revision. If a stored package list then loads, it announces
 * whether consent is still missing and runs a long-timeout update that only forwards results.
 * Otherwise it runs a short-timeout update whose failure handler stores the bundled packages
 * instead.
 */
package com.ixtatia.ldsso.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.download.LegalInfoPackageFetcher;
import app.download.LegalStatusFetcher;
import app.html.AssetFileReader;
import app.html.LegalInfoConverter;
import app.html.LegalInfoNameExtractor;
import app.legal.model.LocalLegalInfoPackage;
import app.storage.LegalInfoStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LDSSOService extends IntentService {
    public static final Companion COMPANION = new Companion();

    private static final String TAG = LDSSOService.class.getSimpleName();

    public LDSSOService() {
        super(TAG);
    }

    public static final String getTag() {
        return TAG;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without extras are ignored, so starting the service other than through
        // Companion.start does nothing.
        if (intent != null && intent.getExtras() != null) {
            String appIdentifier = intent.getStringExtra("com.ixtatia.ldsso.service.LDSSOService.extra_app_identifier");
            // The app identifier is appended as the last path segment of the REST base URI.
            Uri baseUri = Uri.parse("https://legal-info.example/ldsso/delivery/rest")
                    .buildUpon()
                    .appendPath(appIdentifier)
                    .build();
            ArrayList localLegalInfoPackageList = intent.getParcelableArrayListExtra("com.ixtatia.ldsso.service.LDSSOService.extra_local_legal_info_package_list");

            // Languages are taken from the bundled package list and passed to the updater.
            List<String> languages = LegalInfoNameExtractor.instance.extractLanguages(localLegalInfoPackageList);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            LegalInfoBroadcaster broadcaster = new LegalInfoBroadcaster(localBroadcastManager);
            LegalInfoStore store = new LegalInfoStore(this);
            AssetFileReader assetFileReader = new AssetFileReader(this, "UTF-8");

            LegalStatusFetcher legalStatusFetcher = new LegalStatusFetcher();
            LegalInfoPackageFetcher legalInfoPackageFetcher = new LegalInfoPackageFetcher();

            LegalInfoUpdater updater = new LegalInfoUpdater(baseUri, appIdentifier, languages, store, legalStatusFetcher, legalInfoPackageFetcher);
            store.promoteAvailableRevision(appIdentifier);

            try {
                broadcaster.sendShowLoadingScreen();
                // The flag is the negation of the stored consent: stored consent false gives
                // acceptanceRequired true. Show and hide of the loading screen bracket only this
                // check, not the update that follows.
                broadcaster.sendUpdateCheckCompleted(!store.loadPackageList(appIdentifier).getLegalStatus().isConsentGiven());
                broadcaster.sendHideLoadingScreen();
                // Success only rebroadcasts the fetched list and failure is only logged, since
                // receivers were already told the stored state above. The timeouts are 40000 and
                // 80000, against 1000 and 2000 on the fallback paths.
                updater.update(40000, 80000, new ResultForwarder(broadcaster), FailureLogger.INSTANCE);
            } catch (IOException e) {
                // No usable stored package list: update with short timeouts and fall back to the bundled packages on failure.
                updater.update(1000, 2000, new LocalSuccessHandler(store, appIdentifier, broadcaster), new RemoteFailureHandler(assetFileReader, localLegalInfoPackageList, store, appIdentifier, broadcaster, updater));
            } catch (ClassNotFoundException e) {
                // A stored list whose classes cannot be resolved is handled like a missing one:
                // same short timeouts, and a handler pair that writes the bundled packages on
                // failure.
                updater.update(1000, 2000, new LocalSuccessFallbackHandler(store, appIdentifier, broadcaster), new RemoteFailureFallbackHandler(assetFileReader, localLegalInfoPackageList, store, appIdentifier, broadcaster, updater));
            }
        }
    }

    /**
     * Static-style holder of the public entry point; its constructor is private, so only the
     * COMPANION instance exists.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Converts the bundled packages once, only as a check. An IOException becomes
         * IllegalArgumentException, so a bad asset fails in the caller's thread before the service
         * runs.
         */
        private void validateLocalPackages(AssetFileReader assetFileReader, List<LocalLegalInfoPackage> localLegalInfoPackageList) {
            try {
                LegalInfoConverter.instance.toLegalInfoEntries(assetFileReader, localLegalInfoPackageList);
            } catch (IOException e) {
                throw new IllegalArgumentException("Some local legal files are not readable");
            }
        }

        /**
         * Validation runs before any intent is built, so unreadable bundled files throw here and
         * the service is never started. The list is copied into an ArrayList because
         * putParcelableArrayListExtra takes that type. Returns whatever startService returns.
         */
        public final ComponentName start(Context context, String appIdentifier, List<LocalLegalInfoPackage> localLegalInfoPackageList) {
            AssetFileReader assetFileReader = new AssetFileReader(context, "UTF-8");
            validateLocalPackages(assetFileReader, localLegalInfoPackageList);
            Intent intent = new Intent(context, LDSSOService.class)
                    .putExtra("com.ixtatia.ldsso.service.LDSSOService.extra_app_identifier", appIdentifier)
                    .putParcelableArrayListExtra("com.ixtatia.ldsso.service.LDSSOService.extra_local_legal_info_package_list", new ArrayList<>(localLegalInfoPackageList));
            return context.startService(intent);
        }
    }
}
