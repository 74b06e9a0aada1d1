/*
 * Shows terms-of-use HTML from the launching intent in a WebView and asks the user to accept or
 * reject it. onCreate reads the extras. setupViews then wires the click handlers and disables both
 * buttons, and setupWebView loads the page and registers a scroll listener that enables the
 * buttons once the bottom is reached. Accepting records acceptance, opens the tutorial unless the
 * activity was launched as the main activity, returns RESULT_OK and clears stored legal info;
 * rejecting or pressing back returns RESULT_CANCELED. Links inside the page go through openUrl
 * instead of being loaded in the WebView.
 */
package com.ixtatia.dashcamng.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.legalinfo.LegalInfoHelper;
import app.legal.model.LegalInfoType;

import com.ixtatia.dashcamng.android.DashcamApp;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.base.BaseActivity;
import com.ixtatia.dashcamng.android.preferences.PreferenceStore;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.EulaWebView;
import com.ixtatia.ldsso.gui.LegalInfoActivity;

import java.io.IOException;

public class InformationActivity extends BaseActivity implements View.OnClickListener
{
    private TextView applyButton;
    /**
     * Read from the isMainActivity extra, false when absent; when false, accepting also starts
     * TutorialActivity.
     */
    private boolean isMainActivity;
    private TextView resetButton;
    /**
     * HTML body from the tou extra, appended after the inline style block in setupWebView.
     */
    private String touContent;
    private EulaWebView webView;

    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks the URL for each legal-info type name by case-sensitive substring match in a fixed
     * order and returns the first hit, or null when none appears. A URL ending in /TERMS_OF_USE
     * yields TERMS_OF_USE, and one holding both TERMS_OF_USE and LEGAL_NOTICE still yields
     * TERMS_OF_USE because it is tested first.
     */
    private String findLegalInfoType(final String s) {
        if (s.contains(LegalInfoType.INFORMATION_ABOUT.name())) {
            return LegalInfoType.INFORMATION_ABOUT.name();
        }
        if (s.contains(LegalInfoType.APP_DESCRIPTION.name())) {
            return LegalInfoType.APP_DESCRIPTION.name();
        }
        if (s.contains(LegalInfoType.TERMS_OF_USE.name())) {
            return LegalInfoType.TERMS_OF_USE.name();
        }
        if (s.contains(LegalInfoType.DATA_PROTECTION_NOTICE.name())) {
            return LegalInfoType.DATA_PROTECTION_NOTICE.name();
        }
        if (s.contains(LegalInfoType.FOSS_INFORMATION.name())) {
            return LegalInfoType.FOSS_INFORMATION.name();
        }
        if (s.contains(LegalInfoType.THIRD_PARTY_CONTENT.name())) {
            return LegalInfoType.THIRD_PARTY_CONTENT.name();
        }
        if (s.contains(LegalInfoType.LEGAL_NOTICE.name())) {
            return LegalInfoType.LEGAL_NOTICE.name();
        }
        return null;
    }

    /**
     * Legal-info URLs open LegalInfoActivity in the detected language; any other URL goes to an
     * ACTION_VIEW intent, and is ignored when no app handles it. Always returns true, so the
     * WebView never loads the link itself.
     */
    private boolean openUrl(final String url) {
        final String legalInfoType = this.findLegalInfoType(url);
        if (legalInfoType != null) {
            final Intent intent = new Intent(this, LegalInfoActivity.class);
            // This app identifier is the same one that onClick passes to clearLegalInfo after
            // acceptance.
            intent.putExtra("ExtraAppIdentifier", "2178_1");
            // The language comes from the app's own LegalInfoHelper in the legal package, not from
            // the imported app.legalinfo class of the same simple name.
            intent.putExtra("ExtraLegalInfoLanguage", com.ixtatia.dashcamng.android.legal.LegalInfoHelper.detectLanguage(this));
            intent.putExtra("ExtraLegalInfoType", legalInfoType);
            this.startActivity(intent);
            return true;
        }
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(url));
        try {
            this.startActivity(viewIntent);
        }
        catch (ActivityNotFoundException ex) {
            // A missing handler is only logged; the method still returns true.
            ex.printStackTrace();
        }
        return true;
    }

    private void setupViews() {
        // The title TextView is searched for only inside the title bar, so a view with the same id
        // elsewhere in the layout is not picked.
        final TextView textView = this.findViewById(R.id.title_bar).findViewById(R.id.title);
        // INVISIBLE hides the icons but keeps their layout space.
        this.findViewById(R.id.iv_wifi_status).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.btn_title_back).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.ic_home).setVisibility(View.INVISIBLE);
        // The real title is set shortly afterwards.
        textView.setText("                                                                                               ");
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setText(InformationActivity.this.getString(R.string.title_terms_of_use));
            }
        }, 10L);
        final ImageView imageView = this.findViewById(R.id.iv_info);
        final View buttonLayout = this.findViewById(R.id.layout_button);
        // Both buttons are searched for inside the button layout, and their labels are replaced
        // with the accept and reject strings.
        this.applyButton = buttonLayout.findViewById(R.id.btn_apply);
        this.resetButton = buttonLayout.findViewById(R.id.btn_reset);
        this.applyButton.setText(this.getResources().getString(R.string.btn_accept));
        this.resetButton.setText(this.getResources().getString(R.string.btn_reject));
        // All three views share this activity as their listener; onClick tells them apart by view
        // id.
        imageView.setOnClickListener(this);
        this.applyButton.setOnClickListener(this);
        this.resetButton.setOnClickListener(this);
        // Accept and reject stay disabled until the terms are scrolled to the end.
        this.setButtonsEnabled(false);
    }

    private void setupWebView() {
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        Logger.debug(">" + this.touContent);
        this.webView.loadDataWithBaseURL("file:///android_asset/", "<style type=\"text/css\">\n@font-face {\n    font-family: appFont;\n    src: url(\"file:///android_asset/fonts/C063003T.TTF\")\n}\nbody {\n    color: white;\n    font-family: appFont;\n}\np, a, li { color: #898989;}{ -webkit-tap-highlight-color: transparent; word-wrap: break-word; }body { padding-right: 8; margin: 0; font-size: 0.8em;  -webkit-text-size-adjust: none; }a:link, a:visited, a:active, a:focus, a:hover { color: #999999; font-size: 1.0em; } a.touch { color: #00ADEF; }h1, h2, h3 { font-weight: normal; }h1 { font-size: 2em; }h2 { font-size: 1.4em; }h3 { font-size: 1.2em; }p { margin: 7px 0 } h1:first-child, h2:first-child, h3:first-child { margin-top: 0 }</style>" + this.touContent, "text/html", "utf-8", null);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView webView, final String s) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
                // Link taps reported through the request-based callback go to openUrl, whose true
                // result keeps the WebView from navigating.
                return InformationActivity.this.openUrl(webResourceRequest.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
                // This String overload only logs the URL and returns true, so the WebView stays on
                // the page and no intent is started through this path.
                Logger.debugTagged("DashCamNg", "url : " + s, true);
                return true;
            }
        });
        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBottomListener(new EulaWebView.OnScrollBottomListener() {
            @Override
            public void onScrollBottom(final View view) {
                Logger.errorIf("bottom rearched of webview scroll", true);
                // Nothing in this activity disables the buttons again, so once the bottom is
                // reached they stay enabled.
                InformationActivity.this.setButtonsEnabled(true);
            }
        }, 50);
    }

    private void onInfoIconClicked() {
        this.showLegalInfo();
    }

    /**
     * Clickable state, enabled state and background change together for both buttons, so the look
     * always matches whether they respond.
     */
    private void setButtonsEnabled(final boolean b) {
        this.applyButton.setClickable(b);
        this.applyButton.setEnabled(b);
        this.applyButton.setBackgroundResource(b ? R.drawable.selector_btn_bg_common : R.drawable.btn_bg_inactive);
        this.resetButton.setClickable(b);
        this.resetButton.setEnabled(b);
        this.resetButton.setBackgroundResource(b ? R.drawable.selector_btn_bg_common : R.drawable.btn_bg_inactive);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finishWithCancel();
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        // Reject finishes with RESULT_CANCELED and records nothing.
        if (id == R.id.btn_reset) {
            this.finishWithCancel();
        }
        else if (id == R.id.btn_apply) {
            // Acceptance is stored before the tutorial starts or the result is set.
            DashcamApp.setTermsAccepted(true);
            if (!this.isMainActivity) {
                this.startActivity(new Intent(this, TutorialActivity.class));
            }
            // The result is set before finish, so the caller receives RESULT_OK.
            this.setResult(RESULT_OK);
            try {
                // Both exception types are only printed, so the activity finishes even when
                // clearing fails.
                LegalInfoHelper.clearLegalInfo(this, "2178_1");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
            this.finish();
        }
        else if (id == R.id.iv_info) {
            this.onInfoIconClicked();
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_info);
        // The WebView must be found here because setupWebView uses it right away.
        this.webView = this.findViewById(R.id.county_of_use_web_view);
        final Intent intent = this.getIntent();
        this.isMainActivity = intent.getBooleanExtra("isMainActivity", false);
        this.touContent = intent.getStringExtra("tou");
        new PreferenceStore(this, "INFO_PREFERENCES");
        // setupViews has to run first: the scroll-bottom callback registered in setupWebView calls
        // setButtonsEnabled, which uses the button fields assigned in setupViews.
        this.setupViews();
        this.setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
