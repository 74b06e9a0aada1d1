/*
 * Holds a language string and seven path strings, one for each kind of legal text, as an immutable
 * Parcelable value. writeToParcel writes the eight strings in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. equals and hashCode
 * compare all eight fields and accept nulls, so packages with equal strings act as the same key in
 * maps and sets.
 */
package app.legal.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class LocalLegalInfoPackage implements Parcelable {
    
    /**
     * Android looks up this public static field by name to rebuild instances from a Parcel.
     */
    public final static LocalLegalInfoPackageCreator CREATOR = new LocalLegalInfoPackageCreator();
    
    private final String legalInfoLanguage;
    private final String informationAboutPath;
    private final String appDescriptionPath;
    private final String termsOfUsePath;
    private final String dataProtectionPath;
    private final String fossInformationPath;
    private final String thirdPartyContentPath;
    private final String legalNoticePath;
    
    /**
     * Reads in exactly the order writeToParcel writes; swapping two reads would silently put one
     * path into another's field. Parcel.readString gives back null where null was written, so
     * nulls survive the round trip.
     */
    public LocalLegalInfoPackage(Parcel parcel) {
        String legalInfoLanguage = parcel.readString();
        String informationAboutPath = parcel.readString();
        String appDescriptionPath = parcel.readString();
        String termsOfUsePath = parcel.readString();
        String dataProtectionPath = parcel.readString();
        String fossInformationPath = parcel.readString();
        String thirdPartyContentPath = parcel.readString();
        String legalNoticePath = parcel.readString();
        
        this.legalInfoLanguage = legalInfoLanguage;
        this.informationAboutPath = informationAboutPath;
        this.appDescriptionPath = appDescriptionPath;
        this.termsOfUsePath = termsOfUsePath;
        this.dataProtectionPath = dataProtectionPath;
        this.fossInformationPath = fossInformationPath;
        this.thirdPartyContentPath = thirdPartyContentPath;
        this.legalNoticePath = legalNoticePath;
    }
    
    /**
     * Stores the arguments unchanged, in the same field order as the parcel layout; nothing is
     * checked, so any argument may be null.
     */
    public LocalLegalInfoPackage(
            String legalInfoLanguage,
            String informationAboutAssetDirectoryPath,
            String appDescriptionAssetDirectoryPath,
            String termsOfUseAssetDirectoryPath,
            String dataProtectionNoticeAssetDirectoryPath,
            String fossInformationAssetDirectoryPath,
            String thirdPartyContentAssetDirectoryPath,
            String legalNoticeAssetDirectoryPath
    ) {
        this.legalInfoLanguage = legalInfoLanguage;
        this.informationAboutPath = informationAboutAssetDirectoryPath;
        this.appDescriptionPath = appDescriptionAssetDirectoryPath;
        this.termsOfUsePath = termsOfUseAssetDirectoryPath;
        this.dataProtectionPath = dataProtectionNoticeAssetDirectoryPath;
        this.fossInformationPath = fossInformationAssetDirectoryPath;
        this.thirdPartyContentPath = thirdPartyContentAssetDirectoryPath;
        this.legalNoticePath = legalNoticeAssetDirectoryPath;
    }
    
    public static final class LocalLegalInfoPackageCreator implements Creator<LocalLegalInfoPackage> {
        
        private LocalLegalInfoPackageCreator() {}
        
        @Override public final LocalLegalInfoPackage createFromParcel(Parcel parcel) {
            return new LocalLegalInfoPackage(parcel);
        }
        
        /**
         * Lets Android allocate typed arrays when unparcelling arrays of packages.
         */
        @Override public final LocalLegalInfoPackage[] newArray(int size) { return new LocalLegalInfoPackage[size]; }
    }
    
    public final String getAppDescriptionPath() { return appDescriptionPath; }
    
    public final String getDataProtectionPath() { return dataProtectionPath; }
    
    public final String getFossInformationPath() { return fossInformationPath; }
    
    public final String getInformationAboutPath() { return informationAboutPath; }
    
    /**
     * Zero, because the package holds only strings and no file descriptors.
     */
    @Override public final int describeContents() { return 0; }
    
    public final String getLegalInfoLanguage() { return legalInfoLanguage; }
    
    /**
     * Intrinsics.areEqual treats two nulls as equal; since the class is final, the instanceof
     * check keeps equals symmetric.
     */
    @Override public final boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof LocalLegalInfoPackage)) return false;
        
        LocalLegalInfoPackage other = (LocalLegalInfoPackage)o;
        return Intrinsics.areEqual(legalInfoLanguage, other.legalInfoLanguage)
                && Intrinsics.areEqual(informationAboutPath, other.informationAboutPath)
                && Intrinsics.areEqual(appDescriptionPath, other.appDescriptionPath)
                && Intrinsics.areEqual(termsOfUsePath, other.termsOfUsePath)
                && Intrinsics.areEqual(dataProtectionPath, other.dataProtectionPath)
                && Intrinsics.areEqual(fossInformationPath, other.fossInformationPath)
                && Intrinsics.areEqual(thirdPartyContentPath, other.thirdPartyContentPath)
                && Intrinsics.areEqual(legalNoticePath, other.legalNoticePath);
    }
    
    public final String getLegalNoticePath() { return legalNoticePath; }
    
    public final String getTermsOfUsePath() { return termsOfUsePath; }
    
    public final String getThirdPartyContentPath() { return thirdPartyContentPath; }
    
    /**
     * Folds the fields in equals order with the usual multiply-by-31 step, a null field adding 0,
     * so equal packages hash alike. With every field null the result is 0; with only the language
     * set to a string of hash h, it is h times 31 to the seventh power.
     */
    @Override public final int hashCode() {
        int result = legalInfoLanguage != null ? legalInfoLanguage.hashCode() : 0;
        result = 31 * result + (informationAboutPath != null ? informationAboutPath.hashCode() : 0);
        result = 31 * result + (appDescriptionPath != null ? appDescriptionPath.hashCode() : 0);
        result = 31 * result + (termsOfUsePath != null ? termsOfUsePath.hashCode() : 0);
        result = 31 * result + (dataProtectionPath != null ? dataProtectionPath.hashCode() : 0);
        result = 31 * result + (fossInformationPath != null ? fossInformationPath.hashCode() : 0);
        result = 31 * result + (thirdPartyContentPath != null ? thirdPartyContentPath.hashCode() : 0);
        return 31 * result + (legalNoticePath != null ? legalNoticePath.hashCode() : 0);
    }
    
    @Override
    public final String toString() {
        // The labels use the constructor parameter names, such as
        // informationAboutAssetDirectoryPath, rather than the shorter field names.
        return "LocalLegalInfoPackage(legalInfoLanguage=" + legalInfoLanguage + ", informationAboutAssetDirectoryPath="
                + informationAboutPath + ", appDescriptionAssetDirectoryPath=" + appDescriptionPath
                + ", termsOfUseAssetDirectoryPath=" + termsOfUsePath + ", dataProtectionNoticeAssetDirectoryPath="
                + dataProtectionPath + ", fossInformationAssetDirectoryPath=" + fossInformationPath
                + ", thirdPartyContentAssetDirectoryPath=" + thirdPartyContentPath
                + ", legalNoticeAssetDirectoryPath=" + legalNoticePath + ")";
    }
    
    /**
     * This field order is the wire format that the Parcel constructor reads; flags are not used.
     */
    @Override public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(legalInfoLanguage);
        parcel.writeString(informationAboutPath);
        parcel.writeString(appDescriptionPath);
        parcel.writeString(termsOfUsePath);
        parcel.writeString(dataProtectionPath);
        parcel.writeString(fossInformationPath);
        parcel.writeString(thirdPartyContentPath);
        parcel.writeString(legalNoticePath);
    }
}
