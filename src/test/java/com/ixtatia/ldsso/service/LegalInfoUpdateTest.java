/*
 * Runs the startup update end to end: a LegalInfoReceiver registered on LocalBroadcastManager
 * records whether acceptance is required, LegalInfoHelper.storeLegalInfoPackages starts
 * LDSSOService, and the test runs the started intent itself before reading the stored list back.
 * One test serves the documents from a LegalInfoStub over a temporary folder; the other runs with
 * no server and gets the bundled documents.
 */
package com.ixtatia.ldsso.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.legal.model.LegalInfoPackageList;
import app.legal.model.LegalInfoType;
import app.legalinfo.LegalInfoHelper;
import app.legalinfo.LegalInfoReceiver;
import app.storage.LegalInfoStore;

import com.ixtatia.dashcamng.android.Idle;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LegalInfoStub;

/**
 * The legal-info update as the app's start runs it: LegalInfoHelper starts LDSSOService, which
 * asks the legal-info server and stores what it gets, or the bundled documents without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalInfoUpdateTest {
    private static final String APP_ID = "2178_1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LegalInfoStub server;
    /**
     * Stays null until the update check reports, which is what runUpdate waits for.
     */
    private Boolean acceptanceRequired;

    @After
    public void stopServer() {
        // Only the server test starts a stub, so the other test has nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    private LegalInfoPackageList runUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the update-check result is recorded; the other callbacks are needed by the receiver
        // but left empty.
        new LegalInfoReceiver(LocalBroadcastManager.getInstance(app)) {
            @Override
            public void onUpdateCheckCompleted(boolean required) {
                acceptanceRequired = required;
            }

            @Override
            public void onLegalInfoPackageListFetched(LegalInfoPackageList list) {
            }

            @Override
            public void onShowLoadingScreen() {
            }

            @Override
            public void onHideLoadingScreen() {
            }
        }.register();
        LegalInfoHelper.storeLegalInfoPackages(app, APP_ID, com.ixtatia.dashcamng.android.legal.LegalInfoHelper
                .buildInfoPaths(com.ixtatia.dashcamng.android.legal.LegalInfoHelper.listLanguages(app)));
        // Robolectric only records started services, so the intent is taken and handleIntent is
        // run right away.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(LDSSOService.class, intent).create().handleIntent();
        Idle.until(() -> acceptanceRequired != null, 15000);
        return new LegalInfoStore(app).loadPackageList(APP_ID);
    }

    @Test
    public void storesTheServersNewerRevision() throws Exception {
        for (LegalInfoType type : LegalInfoType.values()) {
            // The stub serves each document from a language folder, with one file named after each
            // LegalInfoType.
            File file = new File(folder.getRoot(), "en/" + type.name());
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "<p>Server\n" + type.name() + "</p>");
        }
        server = new LegalInfoStub(folder.getRoot());
        // Revision 3 with consent needed should be stored and should make acceptance required.
        server.setRevision(3);
        server.setConsentNeeded(true);
        server.start();

        LegalInfoPackageList list = runUpdate();

        assertTrue(acceptanceRequired);
        assertEquals(3, list.getLegalStatus().getRevision());
        assertEquals("<p>Server\nTERMS_OF_USE</p>", list.getLegalInfoPackageList().get(0).getTermsOfUse().getHtmlContent());
        // revision=0 shows the status request was made with nothing stored before.
        assertTrue(server.requests().contains("/ldsso/delivery/rest/2178_1/status?revision=0"));
        // Worked count: one status request plus one document request for each type.
        assertEquals(1 + LegalInfoType.values().length, server.requests().size());
    }

    @Test
    public void storesTheBundledDocumentsWithoutServer() throws Exception {
        LegalInfoPackageList list = runUpdate();

        assertTrue(acceptanceRequired);
        // Documents stored from the bundle, without any server, carry revision -1.
        assertEquals(-1, list.getLegalStatus().getRevision());
        assertTrue(list.getLegalInfoPackageList().get(0).getTermsOfUse().getHtmlContent().startsWith("<h1>Terms of use</h1>"));
    }
}
