package app.legalinfo;

import android.content.Context;

import app.legal.model.LocalLegalInfoPackage;
import app.storage.LegalInfoStore;

import com.ixtatia.ldsso.gui.InformationAboutActivity;
import com.ixtatia.ldsso.service.LDSSOService;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Static entry points for the legal info screens and storage. Each one forwards to the same-named
 * method on the companion.
 */
public final class LegalInfoHelper {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored. The companion field passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Hands the app identifier to LegalInfoStore.acceptPackage. An IOException from the store
         * reaches the caller unchanged.
         */
        public final void clearLegalInfo(Context context, String appIdentifier) throws IOException {
            c.k.b.d_2.e(context, "context");
            c.k.b.d_2.e(appIdentifier, "appIdentifier");
            new LegalInfoStore(context).acceptPackage(appIdentifier);
        }

        /**
         * The list is handed straight to LDSSOService. Nothing is filtered or copied here.
         */
        public final void storeLegalInfoPackages(Context context, String appIdentifier, List<LocalLegalInfoPackage> localLegalInfoPackageList) {
            c.k.b.d_2.e(context, "context");
            c.k.b.d_2.e(appIdentifier, "appIdentifier");
            c.k.b.d_2.e(localLegalInfoPackageList, "localLegalInfoPackageList");
            LDSSOService.COMPANION.storeLegalInfoPackages(context, appIdentifier, localLegalInfoPackageList);
        }

        /**
         * Opens InformationAboutActivity with the given identifier, language and title.
         */
        public final void showLegalInfo(Context context, String appIdentifier, String legalInfoLanguage, String title) {
            c.k.b.d_2.e(context, "context");
            c.k.b.d_2.e(appIdentifier, "appIdentifier");
            c.k.b.d_2.e(legalInfoLanguage, "legalInfoLanguage");
            c.k.b.d_2.e(title, "title");
            InformationAboutActivity.Companion2.start(context, appIdentifier, legalInfoLanguage, title);
        }
    }

    public static final void clearLegalInfo(Context context, String appIdentifier) throws IOException  {
        companion.clearLegalInfo(context, appIdentifier);
    }

    public static final void storeLegalInfoPackages(Context context, String appIdentifier, List<LocalLegalInfoPackage> localLegalInfoPackageList)  {
        companion.storeLegalInfoPackages(context, appIdentifier, localLegalInfoPackageList);
    }

    public static final void showLegalInfo(Context context, String appIdentifier, String legalInfoLanguage, String title)  {
        companion.showLegalInfo(context, appIdentifier, legalInfoLanguage, title);
    }
}
