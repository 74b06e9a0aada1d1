/*
 * Builds in-memory legal info packages from packages that only hold asset paths. For each input
 * package it reads seven HTML assets through the given AssetFileReader and wraps each text in a
 * LegalInfoDocument stamped with the current time. It then bundles them with the package language.
 * The shared instance holds no state, so one object serves all callers.
 */
package app.html;

import app.legal.model.LegalInfoDocument;
import app.legal.model.LegalInfoPackage;
import app.legal.model.LocalLegalInfoPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class LegalInfoConverter {
	public static final LegalInfoConverter instance = new LegalInfoConverter();

	private LegalInfoConverter() {
	}

	/**
	 * The seven reads run in a fixed order. The first that fails stops the method, so no partial
	 * package is built.
	 */
	private final LegalInfoPackage toLegalInfoEntry(AssetFileReader assetFileReader, LocalLegalInfoPackage localInfoPack) {
		
		String informationAboutHtml = assetFileReader.readAssetFile(localInfoPack.getInformationAboutPath());
		String appDescriptionHtml = assetFileReader.readAssetFile(localInfoPack.getAppDescriptionPath());
		String termsOfUseHtml = assetFileReader.readAssetFile(localInfoPack.getTermsOfUsePath());
		String dataProtectionNoticeHtml = assetFileReader.readAssetFile(localInfoPack.getDataProtectionPath());
		String fossInformationHtml = assetFileReader.readAssetFile(localInfoPack.getFossInformationPath());
		String thirdPartyContentHtml = assetFileReader.readAssetFile(localInfoPack.getThirdPartyContentPath());
		String legalNoticeHtml = assetFileReader.readAssetFile(localInfoPack.getLegalNoticePath());
		
		// Each document gets its own new Date, so the timestamps within one package can differ by
		// a few milliseconds.
		LegalInfoDocument informationAbout = new LegalInfoDocument(informationAboutHtml, new Date());
		LegalInfoDocument appDescription = new LegalInfoDocument(appDescriptionHtml, new Date());
		LegalInfoDocument termsOfUse = new LegalInfoDocument(termsOfUseHtml, new Date());
		LegalInfoDocument dataProtectionNotice = new LegalInfoDocument(dataProtectionNoticeHtml, new Date());
		LegalInfoDocument fossInformation = new LegalInfoDocument(fossInformationHtml, new Date());
		LegalInfoDocument thirdPartyContent = new LegalInfoDocument(thirdPartyContentHtml, new Date());
		LegalInfoDocument legalNotice = new LegalInfoDocument(legalNoticeHtml, new Date());
		return new LegalInfoPackage(localInfoPack.getLegalInfoLanguage(), informationAbout, appDescription, termsOfUse, dataProtectionNotice, fossInformation, thirdPartyContent, legalNotice);
	}

	/**
	 * Output order follows input order, and an empty input list gives an empty list. A read
	 * failure for any package ends the whole call, and packages already built are discarded.
	 */
	public final List<LegalInfoPackage> toLegalInfoEntries(AssetFileReader assetFileReader, List<LocalLegalInfoPackage> localLegalInfoPackageList) throws IOException {
		ArrayList packages = new ArrayList();
		for (LocalLegalInfoPackage localInfoPack : localLegalInfoPackageList) {
			packages.add(toLegalInfoEntry(assetFileReader, localInfoPack));
		}
		return packages;
	}
}
