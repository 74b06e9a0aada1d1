/*
 * Drives InformationActivity, the terms screen, under Robolectric: each test starts it from an
 * Intent whose "tou" extra holds the terms HTML, then works its WebView, buttons and
 * WebViewClient. The checks cover the result code, the finishing state and the next started
 * activity. The consent test goes through SplashActivityTest.runSplash twice, so it relies on the
 * splash screen sending an unconsented start to this screen and a consented one to the tutorial.
 */
package com.ixtatia.dashcamng.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.ldsso.gui.InformationAboutActivity;
import com.ixtatia.ldsso.gui.LegalInfoActivity;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The terms-of-use screen that the launcher opens when consent is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * setup() runs create, start and resume, so tests that skip the splash path can still hand the
     * screen any HTML they like.
     */
    private static InformationActivity open(String tou) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class).putExtra("tou", tou);
        return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
    }

    /**
     * Every request is a main-frame GET with a user gesture and only the URL varies, so a link tap
     * can be simulated by passing this straight to the WebViewClient without loading a page.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void acceptOnceScrolledRecordsConsentSoTheNextStartShowsTheTutorial() {
        // runSplash returns the Intent the splash screen started, so this screen gets exactly the
        // extras the launcher sends.
        Intent terms = SplashActivityTest.runSplash();
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class, terms).setup().get();
        WebView web = activity.findViewById(R.id.county_of_use_web_view);
        View accept = activity.findViewById(R.id.btn_apply);

        String tou = terms.getStringExtra("tou");
        // The loaded data only has to end with the terms: the activity may put markup before them,
        // but the terms text must come last and unchanged.
        assertTrue(tou.startsWith("<h1>Terms of use</h1>") && shadowOf(web).getLastLoadDataWithBaseURL().data.endsWith(tou));
        // Accept stays disabled until the WebView has been scrolled; the scroll to y=1000 plays
        // the user reading to the bottom.
        assertFalse(accept.isEnabled());
        web.scrollTo(0, 1000);
        assertTrue(accept.isEnabled());
        accept.performClick();

        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // A second splash run must now lead to the tutorial instead of the terms, which only holds
        // if accepting stored the consent.
        assertEquals(TutorialActivity.class.getName(), SplashActivityTest.runSplash().getComponent().getClassName());
    }

    @Test
    public void rejectAndBackCancel() {
        InformationActivity rejected = open("<p>terms</p>");
        // Reject and back must give the same outcome: RESULT_CANCELED and a finishing screen.
        rejected.findViewById(R.id.btn_reset).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rejected).getResultCode());
        assertTrue(rejected.isFinishing());

        InformationActivity left = open("<p>terms</p>");
        left.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertTrue(left.isFinishing());
    }

    @Test
    public void legalLinksOpenTheLegalScreensAndTheInfoIconTheBrowser() {
        InformationActivity activity = open("<a href=\"DATA_PROTECTION_NOTICE\">privacy</a>");
        WebView web = activity.findViewById(R.id.county_of_use_web_view);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("file:///DATA_PROTECTION_NOTICE")));
        Intent legal = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegalInfoActivity.class.getName(), legal.getComponent().getClassName());
        assertEquals("2178_1", legal.getStringExtra("ExtraAppIdentifier"));
        assertEquals("en", legal.getStringExtra("ExtraLegalInfoLanguage"));
        assertEquals("DATA_PROTECTION_NOTICE", legal.getStringExtra("ExtraLegalInfoType"));

        // Any other web link is also handled, by passing the URL on in an ACTION_VIEW Intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://example.org/")));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://example.org/", other.getDataString());

        activity.findViewById(R.id.iv_info).performClick();
        assertEquals(InformationAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkNoAppOpensIsIgnored() {
        InformationActivity activity = open("<a href=\"tel:123\">call</a>");
        WebView web = activity.findViewById(R.id.county_of_use_web_view);
        // With checkActivities on, startActivity fails when nothing resolves the Intent, so a tel:
        // link with no handler runs the failure path; the link must still count as handled and the
        // screen must stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("tel:123")));
        assertFalse(activity.isFinishing());
    }
}
