/*
 * Intercepts link taps inside a WebView that shows legal text. Links that map to a legal info type
 * open another legal info screen with the same app identifier and language. Any other link is
 * handed to the system as a view intent. Both shouldOverrideUrlLoading overloads funnel into
 * handleUrl, which reports every load as handled, so the WebView itself never navigates.
 */
package com.ixtatia.ldsso.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.legal.model.LegalInfoType;
import app.uri.LegalUriKt;

public final class LegalWebViewClient extends WebViewClient {
    private final Context context;
    private final String appIdentifier;
    private final String legalInfoLanguage;

    public LegalWebViewClient(Context context, String appIdentifier, String legalInfoLanguage) {
        super();
        this.context = context;
        this.appIdentifier = appIdentifier;
        this.legalInfoLanguage = legalInfoLanguage;
    }

    /**
     * Returns true in both branches, even when no activity accepts the intent; in that case the
     * exception message is shown as a short toast instead.
     */
    private boolean handleUrl(Uri uri) {
        LegalInfoType legalInfoType = LegalUriKt.toLegalInfoType(uri);
        if (legalInfoType != null) {
            LegalInfoActivity.Companion.start(this.context, appIdentifier, legalInfoLanguage, legalInfoType);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                this.context.startActivity(intent);
            } catch (Exception exc) {
                Toast.makeText(this.context, exc.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // A null request yields false, which leaves the load to the WebView.
        return webResourceRequest != null && handleUrl(webResourceRequest.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // String-based callback; parsing the URL lets both overloads share handleUrl.
        return handleUrl(Uri.parse(url));
    }
}
