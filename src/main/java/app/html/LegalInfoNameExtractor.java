/*
 * Lists the language of each local legal info package as a string, in input order and keeping
 * duplicates.
 */
package app.html;

import app.legal.model.LocalLegalInfoPackage;

import java.util.ArrayList;
import java.util.List;

public final class LegalInfoNameExtractor {
	public static final LegalInfoNameExtractor instance = new LegalInfoNameExtractor();

	private LegalInfoNameExtractor() {
	}

	public final List<String> extractLanguages(List<LocalLegalInfoPackage> localInfoPackList) {
		ArrayList languages = new ArrayList();
		for (LocalLegalInfoPackage localInfoPack : localInfoPackList) {
			languages.add(localInfoPack.getLegalInfoLanguage());
		}
		return languages;
	}
}
