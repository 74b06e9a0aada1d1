/*
 * Finds anchor tags in an HTML string with regular expressions and turns each href into a
 * LegalInfoLink. The link text is stripped to plain text first. A separate check tells whether a
 * link is a phone or e-mail contact.
 */
package app.html;

import android.os.Build;
import android.text.Html;

import app.legal.model.LegalInfoLink;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlLinkExtractor {
    protected String stripHtml(String html) {
        // Android N and later take an explicit legacy mode flag; older versions use the
        // single-argument call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(html).toString();
    }

    /**
     * A tel: match counts on its own; a mailto: match counts only when the link text also
     * matches "@".
     */
    public final boolean isContactLink(String link, String linkText) {
        // The matching is case-sensitive, so "mailto:x" with the text "Contact us" gives false.
        return StringsKt.contains(link, "tel:", false) || (StringsKt.contains(link, "mailto:", false) && StringsKt.contains(linkText, "@", false));
    }

    public final ArrayList<LegalInfoLink> extractLinks(String html) {
        // The non-greedy text group stops at the first closing tag. An optional br directly after
        // the anchor becomes part of the raw match in group 0. Without DOTALL, anchor text
        // spanning a line break is not matched.
        Matcher matcher = Pattern.compile("(?i)<a ([^>]+)>(.+?)</a>(<br([^>]+)?>)?").matcher(html);
        ArrayList<LegalInfoLink> links = new ArrayList();
        while (matcher.find()) {
            String attributesString = matcher.group(1);
            String linkText = stripHtml(matcher.group(2));
            Matcher hrefMatcher = Pattern.compile("href=\\\"(.*?)\\\"").matcher(attributesString);
            // Each href in one tag adds its own entry, and all of them share the same text and raw
            // match.
            while (hrefMatcher.find()) {
                links.add(new LegalInfoLink(hrefMatcher.group(1), linkText, matcher.group(0)));
            }
        }
        return links;
    }
}
