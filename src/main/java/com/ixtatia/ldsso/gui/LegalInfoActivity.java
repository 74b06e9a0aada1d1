/*
 * Shows one legal document, chosen by the LegalInfoType name passed in the intent, in a WebView
 * with the same stylesheet and viewport wrapping as the about page. The action bar title is the
 * text of the matching typed link on the "information about" document, and LegalWebViewClient
 * handles navigation inside the page.
 */
package com.ixtatia.ldsso.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import app.legalinfo.IdRes;
import app.legalinfo.LegalInfoItemRes;
import app.legal.model.LegalInfoDocument;
import app.legal.model.LegalInfoLink;
import app.legal.model.LegalInfoType;

import java.util.ArrayList;
import java.util.Iterator;

public class LegalInfoActivity extends LegalInfoBaseActivity {

  public static final Companion Companion =
      new Companion();

  public static final class Companion {
    private Companion() {
    }

    public final void start(Context context, String appIdentifier, String legalInfoLanguage, LegalInfoType legalInfoType) {
      Intent intent = new Intent(context, LegalInfoActivity.class);
      intent.putExtra("ExtraAppIdentifier", appIdentifier);
      intent.putExtra("ExtraLegalInfoLanguage", legalInfoLanguage);
      // The type travels as its enum name, and onCreate turns it back with valueOf.
      intent.putExtra("ExtraLegalInfoType", legalInfoType.name());
      context.startActivity(intent);
    }
  }

  // uses the text of the matching link on the "information about" page as title
  private final void loadLegalInfo(Intent intent) {
    if (intent != null && intent.getExtras() != null) {
      LegalInfoDocument document = getLegalInfoPackage().getDocument(LegalInfoType.INFORMATION_ABOUT);
      String html = document.getHtmlContent();
      ArrayList<LegalInfoLink> links = getHtmlAnalyzer().extractLinks(html);
      Iterator<LegalInfoLink> linkIterator = links.iterator();

      // The search does not stop at the first match, so the last matching link sets the title;
      // with no match the title stays unchanged.
      while(true) {
        LegalInfoLink link;
        do {
          if (!linkIterator.hasNext()) {
            return;
          }

          link = linkIterator.next();
        } while(link.getType() != this.legalInfoType);

        setActionBarTitle(link.getLinkText());
      }
    }
  }

  /**
   * Must be set before loadLegalInfo, which compares each link's type with it; onCreate assigns it
   * first.
   */
  public LegalInfoType legalInfoType;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(LegalInfoItemRes.legalInfo);
    String legalInfoTypeString = getIntent().getStringExtra("ExtraLegalInfoType");
    // valueOf throws when the extra is missing or is not a known constant name, so this screen
    // needs an intent from Companion.start.
    legalInfoType = LegalInfoType.valueOf(legalInfoTypeString);

    WebView webView = this.findViewById(IdRes.legalWebView);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setWebViewClient(new LegalWebViewClient(this, this.getAppIdentifier(), this.getLegalInfoPackage().getLegalInfoLanguage()));
    loadLegalInfo(getIntent());

    LegalInfoDocument document = this.getLegalInfoPackage().getDocument(this.legalInfoType);
    String htmlContent = document.getHtmlContent();
    String textBody = this.getHtmlGenerator().buildStylesheetLink("style.css") + htmlContent;
    String html = this.getHtmlModifier().addViewportMeta(textBody, 320);
    html = this.getHtmlModifier().wrapHtml(html);
    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Closes the screen for the item with this id and passes all other items to the base class.
    if (item.getItemId() == 16908332) {
      this.finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
