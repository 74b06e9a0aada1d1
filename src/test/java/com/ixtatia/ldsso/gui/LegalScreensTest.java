/*
 * Checks the legal-information screens from the app.legal packages against a package list built
 * before each test from the app's bundled documents in every language it lists, then saved for
 * APP_ID. The browser test follows the intent chain from LegalInfoHelper.showLegalInfo to
 * InformationAboutActivity, then to LegalInfoActivity and its share action. The terms-of-use tests
 * start TermsOfUseActivity with the extras it reads and check when consent is stored.
 */
package com.ixtatia.ldsso.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import app.html.AssetFileReader;
import app.html.LegalInfoConverter;
import app.legal.info.R;
import app.legal.model.LegalInfoPackageList;
import app.legal.model.LegalStatus;
import app.legalinfo.LegalInfoHelper;
import app.storage.LegalInfoStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The legal-information browser and the library's terms-of-use screen, on a package list stored
 * from the bundled documents.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalScreensTest {
    /**
     * The store setup and every screen use this same id, so the screens find the list saved here.
     */
    private static final String APP_ID = "2178_1";

    private Application app;
    private LegalInfoStore store;

    @Before
    public void storeBundledPackages() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new LegalInfoStore(app);
        // LegalInfoConverter reads each document as UTF-8 through AssetFileReader, from the paths
        // the app's own LegalInfoHelper builds for its languages. The new LegalStatus starts
        // without consent, as the deny test expects.
        store.savePackageList(APP_ID, new LegalInfoPackageList(new LegalStatus(), LegalInfoConverter.instance
                .toLegalInfoEntries(new AssetFileReader(app, "UTF-8"), com.ixtatia.dashcamng.android.legal.LegalInfoHelper
                        .buildInfoPaths(com.ixtatia.dashcamng.android.legal.LegalInfoHelper.listLanguages(app)))));
        store.promoteAvailableRevision(APP_ID);
    }

    @Test
    public void browserOpensDocumentsAndSharesThem() throws Exception {
        // showLegalInfo starts its screen from an activity, so a plain caller activity is set up
        // first.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LegalInfoHelper.showLegalInfo(caller, APP_ID, "en", "Legal");
        InformationAboutActivity about = Robolectric
                .buildActivity(InformationAboutActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        LinearLayout buttons = about.findViewById(R.id.overview_layout);
        // The second of the six buttons opens the terms of use.
        assertEquals(6, buttons.getChildCount());
        Button terms = (Button) buttons.getChildAt(1);
        assertEquals("Terms of use", terms.getText().toString());

        terms.performClick();
        Intent open = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalInfoActivity.class.getName(), open.getComponent().getClassName());
        // The document type travels as the enum name in ExtraLegalInfoType.
        assertEquals("TERMS_OF_USE", open.getStringExtra("ExtraLegalInfoType"));

        LegalInfoActivity document = Robolectric.buildActivity(LegalInfoActivity.class, open).setup().get();
        assertEquals("Terms of use", document.getSupportActionBar().getTitle().toString());
        assertTrue(shadowOf(document).clickMenuItem(R.id.share));
        // Sharing first writes the document as legal_info.html into the files folder; the export
        // must hold the document's heading.
        String export = Files.readString(new File(app.getFilesDir(), "legal_info.html").toPath());
        assertTrue(export.contains("<h1>Terms of use</h1>"));
        // The started activity is a chooser, and the ACTION_SEND intent is nested in its
        // EXTRA_INTENT.
        Intent send = shadowOf(document).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The export is shared as a content URI, not as a file path.
        assertEquals("content://com.ixtatia.dashcamng.android/files/legal_info.html", uri.toString());
    }

    private TermsOfUseActivity startTermsOfUse() {
        // Besides the document, the screen takes the texts for its buttons and for the warning
        // shown on deny or back.
        Intent intent = new Intent(app, TermsOfUseActivity.class)
                .putExtra("ExtraAppIdentifier", APP_ID)
                .putExtra("ExtraLegalInfoLanguage", "en")
                .putExtra("ExtraLegalInfoType", "TERMS_OF_USE")
                .putExtra("ExtraWarningTitle", "Warning")
                .putExtra("ExtraWarningText", "The app needs your consent")
                .putExtra("ExtraWarningAcceptButtonText", "OK")
                .putExtra("ExtraTouAcceptButtonText", "Accept")
                .putExtra("ExtraTouDenyButtonText", "Deny");
        return Robolectric.buildActivity(TermsOfUseActivity.class, intent).setup().get();
    }

    @Test
    public void termsOfUseAcceptRecordsConsentAfterScrolling() throws Exception {
        TermsOfUseActivity terms = startTermsOfUse();
        Button accept = terms.findViewById(R.id.accept_button);
        // Both buttons stay disabled until the document has been scrolled to its end.
        assertFalse(accept.isEnabled());
        assertFalse(((Button) terms.findViewById(R.id.reject_button)).isEnabled());

        ((BottomEventScrollView) terms.findViewById(R.id.bottom_event_scroll_view)).onScrollChanged(0, 0, 0, 0);
        assertTrue(accept.isEnabled());
        accept.performClick();

        // Consent is read back through the store, so the check covers what was saved and not only
        // what the screen shows.
        assertTrue(store.loadPackageList(APP_ID).getLegalStatus().isConsentGiven());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void termsOfUseDenyAndBackShowTheWarning() throws Exception {
        TermsOfUseActivity terms = startTermsOfUse();
        ((BottomEventScrollView) terms.findViewById(R.id.bottom_event_scroll_view)).onScrollChanged(0, 0, 0, 0);
        terms.findViewById(R.id.reject_button).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // Dismissing the first warning means the dialog showing after back must come from back
        // itself.
        warning.dismiss();

        terms.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back neither closes the screen nor records consent.
        assertFalse(terms.isFinishing());
        assertFalse(store.loadPackageList(APP_ID).getLegalStatus().isConsentGiven());
    }
}
