/*
 * Lists the seven kinds of legal document. LegalInfoLink matches links against these constant
 * names.
 */
package app.legal.model;

public enum LegalInfoType {
    INFORMATION_ABOUT,
    APP_DESCRIPTION,
    TERMS_OF_USE,
    DATA_PROTECTION_NOTICE,
    FOSS_INFORMATION,
    THIRD_PARTY_CONTENT,
    LEGAL_NOTICE
}
