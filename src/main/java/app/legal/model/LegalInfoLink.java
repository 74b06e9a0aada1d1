package app.legal.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * A link taken from legal info HTML. The link field may name a LegalInfoType section.
 */
public final class LegalInfoLink {
    private final String htmlTag;
    private final String link;
    private final String linkText;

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
     * Only link is checked, never linkText or htmlTag. It is compared with each constant's name()
     * in declaration order. The result is null when nothing matches, so callers must handle null.
     */
    public final LegalInfoType getType() {
        String str = link;
        LegalInfoType legalInfoType = LegalInfoType.INFORMATION_ABOUT;
        if (Intrinsics.areEqual(str, legalInfoType.name())) {
            return legalInfoType;
        }
        LegalInfoType legalInfoType2 = LegalInfoType.APP_DESCRIPTION;
        if (Intrinsics.areEqual(str, legalInfoType2.name())) {
            return legalInfoType2;
        }
        LegalInfoType legalInfoType3 = LegalInfoType.TERMS_OF_USE;
        if (Intrinsics.areEqual(str, legalInfoType3.name())) {
            return legalInfoType3;
        }
        LegalInfoType legalInfoType4 = LegalInfoType.DATA_PROTECTION_NOTICE;
        if (Intrinsics.areEqual(str, legalInfoType4.name())) {
            return legalInfoType4;
        }
        LegalInfoType legalInfoType5 = LegalInfoType.FOSS_INFORMATION;
        if (Intrinsics.areEqual(str, legalInfoType5.name())) {
            return legalInfoType5;
        }
        LegalInfoType legalInfoType6 = LegalInfoType.THIRD_PARTY_CONTENT;
        if (Intrinsics.areEqual(str, legalInfoType6.name())) {
            return legalInfoType6;
        }
        LegalInfoType legalInfoType7 = LegalInfoType.LEGAL_NOTICE;
        if (Intrinsics.areEqual(str, legalInfoType7.name())) {
            return legalInfoType7;
        }
        return null;
    }

    @Override
    public String toString() {
        return "Link : " + link + " Link Text : " + linkText;
    }
}
