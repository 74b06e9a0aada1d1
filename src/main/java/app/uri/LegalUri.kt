/*
 * Maps a URI to a legal info type by upper-casing its whole string and checking whether it
 * contains one of the enum constant names, returning null when none matches.
 */
package app.uri

import android.net.Uri
import app.legal.model.LegalInfoType

/**
 * Branches are tried in the order listed and the first match wins, so
 * "x/terms_of_use/legal_notice" gives TERMS_OF_USE.
 */
fun Uri.toLegalInfoType(): LegalInfoType?
        = when {
    toString().toUpperCase().contains(LegalInfoType.INFORMATION_ABOUT.name)
        -> LegalInfoType.INFORMATION_ABOUT
    toString().toUpperCase().contains(LegalInfoType.APP_DESCRIPTION.name)
        -> LegalInfoType.APP_DESCRIPTION
    toString().toUpperCase().contains(LegalInfoType.TERMS_OF_USE.name)
        -> LegalInfoType.TERMS_OF_USE
    toString().toUpperCase().contains(LegalInfoType.DATA_PROTECTION_NOTICE.name)
        -> LegalInfoType.DATA_PROTECTION_NOTICE
    toString().toUpperCase().contains(LegalInfoType.FOSS_INFORMATION.name)
        -> LegalInfoType.FOSS_INFORMATION
    toString().toUpperCase().contains(LegalInfoType.THIRD_PARTY_CONTENT.name)
        -> LegalInfoType.THIRD_PARTY_CONTENT
    toString().toUpperCase().contains(LegalInfoType.LEGAL_NOTICE.name)
        -> LegalInfoType.LEGAL_NOTICE
    else -> null
}
