/*
 * Groups the seven legal documents for one language, one field per LegalInfoType constant,
 * together with the language code. getDocument picks a document by type, and buildHtml joins all
 * seven HTML bodies into one page. writeToParcel and the Parcel constructor move the whole package
 * through a Parcel. Both read and write the language first and then the documents in one fixed
 * order, because each value is read back by position.
 */
package app.legal.model;

import kotlin.jvm.internal.Intrinsics;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.html.HtmlLinkExtractor;
import app.html.HtmlProcessor;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LegalInfoPackage implements Parcelable, Serializable {
    /**
     * Android finds this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator(null);
    private LegalInfoDocument appDescription;
    private LegalInfoDocument dataProtectionNotice;
    private LegalInfoDocument fossInformation;
    private LegalInfoDocument informationAbout;
    private String legalInfoLanguage;
    private LegalInfoDocument legalNotice;
    private LegalInfoDocument termsOfUse;
    private LegalInfoDocument thirdPartyContent;


    /**
     * All eight arguments are required and checked for null, so every document field starts
     * non-null.
     */
    public LegalInfoPackage(String legalInfoLanguage, LegalInfoDocument informationAbout, LegalInfoDocument appDescription, LegalInfoDocument termsOfUse, LegalInfoDocument dataProtectionNotice, LegalInfoDocument fossInformation, LegalInfoDocument thirdPartyContent, LegalInfoDocument legalNotice) {
        Intrinsics.checkNotNullParameter(legalInfoLanguage, "legalInfoLanguage");
        Intrinsics.checkNotNullParameter(informationAbout, "informationAbout");
        Intrinsics.checkNotNullParameter(appDescription, "appDescription");
        Intrinsics.checkNotNullParameter(termsOfUse, "termsOfUse");
        Intrinsics.checkNotNullParameter(dataProtectionNotice, "dataProtectionNotice");
        Intrinsics.checkNotNullParameter(fossInformation, "fossInformation");
        Intrinsics.checkNotNullParameter(thirdPartyContent, "thirdPartyContent");
        Intrinsics.checkNotNullParameter(legalNotice, "legalNotice");
        this.legalInfoLanguage = legalInfoLanguage;
        this.informationAbout = informationAbout;
        this.appDescription = appDescription;
        this.termsOfUse = termsOfUse;
        this.dataProtectionNotice = dataProtectionNotice;
        this.fossInformation = fossInformation;
        this.thirdPartyContent = thirdPartyContent;
        this.legalNotice = legalNotice;
    }

    public final LegalInfoDocument getInformationAbout() {
        return this.informationAbout;
    }

    public final LegalInfoDocument getTermsOfUse() {
        return this.termsOfUse;
    }

    /**
     * Joins the HTML of all seven documents in the order the LegalInfoType constants are declared,
     * with no separator. It passes the result to HtmlProcessor.wrapHtml. A new extractor and
     * processor are built on each call, so nothing is shared between calls. For example, seven
     * bodies of "<p>A</p>" reach wrapHtml as one string of seven such paragraphs back to back.
     */
    public final String buildHtml() {
        HtmlLinkExtractor htmlLinkExtractor = new HtmlLinkExtractor();
        HtmlProcessor htmlProcessor = new HtmlProcessor(htmlLinkExtractor);
        return htmlProcessor.wrapHtml(this.informationAbout.getHtmlContent() + this.appDescription.getHtmlContent() + this.termsOfUse.getHtmlContent() + this.dataProtectionNotice.getHtmlContent() + this.fossInformation.getHtmlContent() + this.thirdPartyContent.getHtmlContent() + this.legalNotice.getHtmlContent());
    }

    public final String getLegalInfoLanguage() {
        return this.legalInfoLanguage;
    }

    /**
     * A null type throws at the check, before the switch is reached. Each of the seven constants
     * maps to its own field. The default branch throws NoWhenBranchMatchedException, and it can
     * only be reached if a constant is added to LegalInfoType without a matching case here.
     */
    public final LegalInfoDocument getDocument(LegalInfoType legalInfoType) {
        LegalInfoDocument legalInfoDocument;
        Intrinsics.checkNotNullParameter(legalInfoType, "legalInfoType");
        switch (legalInfoType) {
            case INFORMATION_ABOUT:
                legalInfoDocument = this.informationAbout;
                break;
            case APP_DESCRIPTION:
                legalInfoDocument = this.appDescription;
                break;
            case TERMS_OF_USE:
                legalInfoDocument = this.termsOfUse;
                break;
            case DATA_PROTECTION_NOTICE:
                legalInfoDocument = this.dataProtectionNotice;
                break;
            case FOSS_INFORMATION:
                legalInfoDocument = this.fossInformation;
                break;
            case THIRD_PARTY_CONTENT:
                legalInfoDocument = this.thirdPartyContent;
                break;
            case LEGAL_NOTICE:
                legalInfoDocument = this.legalNotice;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return legalInfoDocument;
    }

    /**
     * Reads the language string first, then seven documents in the order writeToParcel writes
     * them. A null at any position fails its not-null check.
     */
    public LegalInfoPackage(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        String readString = parcel.readString();
        Intrinsics.checkNotNullExpressionValue(readString, "parcel.readString()");
        this.legalInfoLanguage = readString;
        // The class loader of LegalInfoDocument is passed so that the parcel can find that class's
        // Creator.
        LegalInfoDocument informationAbout = parcel.readParcelable(LegalInfoDocument.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(informationAbout, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.informationAbout = informationAbout;
        LegalInfoDocument appDescription = parcel.readParcelable(LegalInfoDocument.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(appDescription, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.appDescription = appDescription;
        LegalInfoDocument termsOfUse = parcel.readParcelable(LegalInfoDocument.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(termsOfUse, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.termsOfUse = termsOfUse;
        LegalInfoDocument dataProtectionNotice = parcel.readParcelable(LegalInfoDocument.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(dataProtectionNotice, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.dataProtectionNotice = dataProtectionNotice;
        LegalInfoDocument fossInformation = parcel.readParcelable(LegalInfoDocument.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(fossInformation, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.fossInformation = fossInformation;
        LegalInfoDocument thirdPartyContent = parcel.readParcelable(LegalInfoDocument.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(thirdPartyContent, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.thirdPartyContent = thirdPartyContent;
        LegalInfoDocument legalNotice = parcel.readParcelable(LegalInfoDocument.class.getClassLoader());
        Intrinsics.checkNotNullExpressionValue(legalNotice, "parcel.readParcelable(Le…::class.java.classLoader)");
        this.legalNotice = legalNotice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.legalInfoLanguage);
        parcel.writeParcelable(this.informationAbout, i);
        parcel.writeParcelable(this.appDescription, i);
        parcel.writeParcelable(this.termsOfUse, i);
        parcel.writeParcelable(this.dataProtectionNotice, i);
        parcel.writeParcelable(this.fossInformation, i);
        parcel.writeParcelable(this.thirdPartyContent, i);
        parcel.writeParcelable(this.legalNotice, i);
    }

    public static final class Creator implements Parcelable.Creator<LegalInfoPackage> {
        private Creator() {
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public LegalInfoPackage createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new LegalInfoPackage(parcel);
        }

        @Override
        public LegalInfoPackage[] newArray(int size) {
            return new LegalInfoPackage[size];
        }
    }
}
