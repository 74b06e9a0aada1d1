package app.html;

import app.legal.model.LegalInfoDocument;
import app.legal.model.LegalInfoPackage;
import app.legal.model.LocalLegalInfoPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class has no state and is used through the shared instance.
 */
public final class LegalInfoConverter {
	public static final LegalInfoConverter instance = new LegalInfoConverter();

	private LegalInfoConverter() {
	}

	/**
	 * Reads seven asset files in a fixed order. If any read fails, its exception propagates and no
	 * package is built.
	 */
	private final LegalInfoPackage toLegalInfoEntry(AssetFileReader assetFileReader, LocalLegalInfoPackage localInfoPack) {
		
		String readAssetFile = assetFileReader.readAssetFile(localInfoPack.getInformationAboutPath());
		String readAssetFile2 = assetFileReader.readAssetFile(localInfoPack.getAppDescriptionPath());
		String readAssetFile3 = assetFileReader.readAssetFile(localInfoPack.getTermsOfUsePath());
		String readAssetFile4 = assetFileReader.readAssetFile(localInfoPack.getDataProtectionPath());
		String readAssetFile5 = assetFileReader.readAssetFile(localInfoPack.getFossInformationPath());
		String readAssetFile6 = assetFileReader.readAssetFile(localInfoPack.getThirdPartyContentPath());
		String readAssetFile7 = assetFileReader.readAssetFile(localInfoPack.getLegalNoticePath());
		
		// Each document gets its own new Date, so the timestamps can differ by the time spent
		// between calls.
		LegalInfoDocument legalInfoDocument = new LegalInfoDocument(readAssetFile, new Date());
		LegalInfoDocument legalInfoDocument2 = new LegalInfoDocument(readAssetFile2, new Date());
		LegalInfoDocument legalInfoDocument3 = new LegalInfoDocument(readAssetFile3, new Date());
		LegalInfoDocument legalInfoDocument4 = new LegalInfoDocument(readAssetFile4, new Date());
		LegalInfoDocument legalInfoDocument5 = new LegalInfoDocument(readAssetFile5, new Date());
		LegalInfoDocument legalInfoDocument6 = new LegalInfoDocument(readAssetFile6, new Date());
		LegalInfoDocument legalInfoDocument7 = new LegalInfoDocument(readAssetFile7, new Date());
		// Argument order must match the constructor. All seven are LegalInfoDocument, so a swap
		// still compiles.
		return new LegalInfoPackage(localInfoPack.getLegalInfoLanguage(), legalInfoDocument, legalInfoDocument2, legalInfoDocument3, legalInfoDocument4, legalInfoDocument5, legalInfoDocument6, legalInfoDocument7);
	}

	/**
	 * Gives one package per input entry in input order; an empty input gives an empty list.
	 */
	public final List<LegalInfoPackage> toLegalInfoEntries(AssetFileReader assetFileReader, List<LocalLegalInfoPackage> localLegalInfoPackageList) throws IOException {
		ArrayList arrayList = new ArrayList();
		for (LocalLegalInfoPackage localInfoPack : localLegalInfoPackageList) {
			arrayList.add(toLegalInfoEntry(assetFileReader, localInfoPack));
		}
		return arrayList;
	}
}
