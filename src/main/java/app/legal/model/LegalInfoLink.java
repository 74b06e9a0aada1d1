/*
 * Stores a link target, its visible text and an HTML tag. It maps the link target to a
 * LegalInfoType when the target spells out one of that enum's constant names.
 */
package app.legal.model;

import kotlin.jvm.internal.Intrinsics;

public final class LegalInfoLink {
    private final String htmlTag;
    private final String link;
    private final String linkText;

    /**
     * All three arguments are required and checked for null, so the getters never return null.
     */
    public LegalInfoLink(String link, String linkText, String htmlTag) {
        Intrinsics.checkNotNullParameter(link, "link");
        Intrinsics.checkNotNullParameter(linkText, "linkText");
        Intrinsics.checkNotNullParameter(htmlTag, "htmlTag");
        this.link = link;
        this.linkText = linkText;
        this.htmlTag = htmlTag;
    }

    public final String getLinkText() {
        return linkText;
    }

    public final String getLink() {
        return link;
    }

    public final String getHtmlTag() {
        return htmlTag;
    }

    /**
     * Compares the link with each constant's name, exactly and case-sensitively. For example,
     * "TERMS_OF_USE" gives TERMS_OF_USE, while "terms_of_use" or any other text gives null.
     * Callers must handle a null result.
     */
    public final LegalInfoType getType() {
        if (Intrinsics.areEqual(link, LegalInfoType.INFORMATION_ABOUT.name())) {
            return LegalInfoType.INFORMATION_ABOUT;
        }
        if (Intrinsics.areEqual(link, LegalInfoType.APP_DESCRIPTION.name())) {
            return LegalInfoType.APP_DESCRIPTION;
        }
        if (Intrinsics.areEqual(link, LegalInfoType.TERMS_OF_USE.name())) {
            return LegalInfoType.TERMS_OF_USE;
        }
        if (Intrinsics.areEqual(link, LegalInfoType.DATA_PROTECTION_NOTICE.name())) {
            return LegalInfoType.DATA_PROTECTION_NOTICE;
        }
        if (Intrinsics.areEqual(link, LegalInfoType.FOSS_INFORMATION.name())) {
            return LegalInfoType.FOSS_INFORMATION;
        }
        if (Intrinsics.areEqual(link, LegalInfoType.THIRD_PARTY_CONTENT.name())) {
            return LegalInfoType.THIRD_PARTY_CONTENT;
        }
        if (Intrinsics.areEqual(link, LegalInfoType.LEGAL_NOTICE.name())) {
            return LegalInfoType.LEGAL_NOTICE;
        }
        return null;
    }

    @Override
    public String toString() {
        return "Link : " + link + " Link Text : " + linkText;
    }
}
