/*
 * Shows the "information about" legal document in a WebView, with one button below it for each
 * link in that document that the HTML analyzer does not treat as a contact link. createButtons
 * numbers these buttons from 0 and records, for each id, either the link's LegalInfoType or the
 * link itself. onClick looks the clicked id up in those two maps and then either opens
 * LegalInfoActivity for the type or sends an ACTION_VIEW intent for the link's address. The
 * Companion builds the starting intent with app identifier, language and title extras, which
 * onCreate and the base activity read back.
 */
package com.ixtatia.ldsso.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import app.legalinfo.IdRes;
import app.legalinfo.LegalInfoItemRes;
import app.legalinfo.LegalInfoLayoutRes;
import app.legalinfo.LegalInfoStringRes;
import app.legal.model.LegalInfoLink;
import app.legal.model.LegalInfoType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class InformationAboutActivity extends LegalInfoBaseActivity implements View.OnClickListener {

  /**
   * Callers start this screen through InformationAboutActivity.Companion.start(...).
   */
  public static final Companion Companion =
      new Companion();
  /**
   * Key of the title extra, written by Companion.start and read in onCreate.
   */
  private static final String extraTitleKey = "ExtraTitle";
  public static final String getExtraTitle() {
    return extraTitleKey;
  }
  public static final class Companion {
    private Companion() {
    }

    public final void start(Context context, String appIdentifier, String legalInfoLanguage, String title) {
      Intent intent = new Intent(context, InformationAboutActivity.class);

      intent.putExtra(LegalInfoBaseActivity.Companion.getEXTRA_APP_IDENTIFIER(), appIdentifier);
      intent.putExtra(LegalInfoBaseActivity.Companion.getEXTRA_LEGAL_INFO_LANGUAGE(), legalInfoLanguage);
      intent.putExtra(getExtraTitle(), title);

      context.startActivity(intent);
    }
  }
  /**
   * Button id to document type, for links that have a type; each id is in exactly one of this map
   * and links.
   */
  private final HashMap<Integer, LegalInfoType> legalInfoTypes = new HashMap<>();

  private final void addButtons(LinearLayout linearLayout, String htmlContent) {
    ArrayList<Button> buttons = createButtons(htmlContent);
    for (Button button : buttons) {
      styleButton(button);
      button.setOnClickListener(this);
      linearLayout.addView(button);
    }
  }

  /**
   * Button id to link, for links without a type, which onClick opens as a web address.
   */
  private final HashMap<Integer, LegalInfoLink> links = new HashMap<>();

  /**
   * Returns null for an id that has no entry, and onClick then ignores the click.
   */
  private final LegalInfoLink getLink(int v) {
    if (links.containsKey(v)) {
      return links.get(v);

    } else {
      return null;
    }
  }

  private final LegalInfoType getLegalInfoType(int v) {
    if (legalInfoTypes.containsKey(v)) {
      return legalInfoTypes.get(v);
    } else {
      return null;
    }
  }

  // one button per link that is not excluded; the button id is its index
  private final ArrayList<Button> createButtons(String htmlContent) {
    ArrayList<LegalInfoLink> extractedLinks = getHtmlAnalyzer().extractLinks(htmlContent);
    ArrayList<Button> buttons = new ArrayList<Button>();

    // Both maps are cleared and ids restart at 0, so calling this again replaces the earlier
    // button mapping.
    legalInfoTypes.clear();
    links.clear();

    int buttonId = 0;
    Iterator<LegalInfoLink> linkIterator = extractedLinks.iterator();

    while(true) {
      LegalInfoLink link;
      Button button;
      // Contact links are skipped before an id is used, so ids stay consecutive; links A, contact
      // and B get ids 0 and 1.
      do {
        if (!linkIterator.hasNext()) {
          return buttons;
        }

        link = linkIterator.next();
      } while(getHtmlAnalyzer().isContactLink(link.getLink(), link.getLinkText()));

      LegalInfoType type = link.getType();
      if (type != null) {
        legalInfoTypes.put(buttonId, type);
      } else {
        links.put(buttonId, link);
      }

      button = new Button(this);
      button.setId(buttonId);
      button.setText(link.getLinkText());
		buttons.add(button);
		++buttonId;
    }
  }

  private final void styleButton(Button button) {
    if (button != null) {
      button.setBackground(ContextCompat.getDrawable(this, LegalInfoLayoutRes.buttonBackground));
      button.setTextColor(ContextCompat.getColor(this, LegalInfoStringRes.buttonTextColor));

      try {
        // If the font asset cannot be loaded, the exception is ignored and the button keeps its
        // default typeface.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/DaimlerCS_Regular_App.ttf");
        button.setTypeface(typeface);
      } catch (Exception ex) {
        ;
      }

      button.setGravity(GravityCompat.START);
      // Removing the transformation method turns off the button's default all-caps display, so the
      // link text shows as written.
      button.setTransformationMethod(null);
    }
  }

  private HashMap viewCache;

  /**
   * A null lookup is stored but reads back as null, so findViewById is tried again on the next
   * call.
   */
  public View findViewCached(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }

  public void onClick(View v) {
    // The type map is checked first; the link map is only consulted for ids without a type.
    LegalInfoType type = getLegalInfoType(v.getId());
    if (type != null) {
      LegalInfoActivity.Companion.start(this, getAppIdentifier(), getLegalInfoLanguage(), type);
    } else {
      LegalInfoLink link = getLink(v.getId());
      if (link != null) {

        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(link.getLink()));
          startActivity(intent);
        } catch (Exception e) {
          // For example, when no app can handle the address, the exception message is shown as a
          // toast.
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LegalInfoItemRes.informationAbout);

    String extraTitle = getIntent().getStringExtra(extraTitleKey);
    setActionBarTitle(extraTitle);

    String htmlContent = getLegalInfoPackage().getInformationAbout().getHtmlContent();
    // The WebView gets the content with disallowed links stripped, while the buttons are built
    // from the unmodified htmlContent.
    String textBody = getHtmlGenerator().buildStylesheetLink("style.css") + getHtmlModifier().stripDisallowedLinks(htmlContent);
    String html = getHtmlModifier().addViewportMeta(textBody, 320);
    html = getHtmlModifier().wrapHtml(html);

    WebView webView = findViewById(IdRes.aboutWebView);
    webView.setBackgroundColor(Color.TRANSPARENT);
    // The asset base URL lets the "style.css" link resolve against the app's assets folder.
    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

    LinearLayout linearLayout = (LinearLayout)findViewCached(IdRes.overviewLayout);

    addButtons(linearLayout, htmlContent);
  }
}
