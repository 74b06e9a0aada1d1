/*
 * Offers three static entry points, and each one forwards to the method of the same name on the
 * shared Companion instance. Those methods check their arguments for null and then hand the work
 * on. Clearing goes to a new LegalInfoStore, storing packages goes to LDSSOService, and display
 * goes to InformationAboutActivity. No state is kept between calls.
 */
package app.legalinfo;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;

import app.legal.model.LocalLegalInfoPackage;
import app.storage.LegalInfoStore;

import com.ixtatia.ldsso.gui.InformationAboutActivity;
import com.ixtatia.ldsso.service.LDSSOService;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LegalInfoHelper {
    /**
     * The single instance whose methods do the work behind the static wrappers below.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds a new LegalInfoStore on the given context and calls acceptPackage with the
         * identifier. The declared IOException and ClassNotFoundException pass through to the
         * caller.
         */
        public final void clearLegalInfo(Context context, String appIdentifier) throws IOException, ClassNotFoundException {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(appIdentifier, "appIdentifier");
            new LegalInfoStore(context).acceptPackage(appIdentifier);
        }

        /**
         * Writes nothing itself; it passes the context, identifier and list to
         * LDSSOService.COMPANION.start and returns.
         */
        public final void storeLegalInfoPackages(Context context, String appIdentifier, List<LocalLegalInfoPackage> localLegalInfoPackageList) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(appIdentifier, "appIdentifier");
            Intrinsics.checkNotNullParameter(localLegalInfoPackageList, "localLegalInfoPackageList");
            LDSSOService.COMPANION.start(context, appIdentifier, localLegalInfoPackageList);
        }

        /**
         * Passes the language and title unchanged to InformationAboutActivity.Companion.start.
         */
        public final void showLegalInfo(Context context, String appIdentifier, String legalInfoLanguage, String title) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(appIdentifier, "appIdentifier");
            Intrinsics.checkNotNullParameter(legalInfoLanguage, "legalInfoLanguage");
            Intrinsics.checkNotNullParameter(title, "title");
            InformationAboutActivity.Companion.start(context, appIdentifier, legalInfoLanguage, title);
        }
    }

    public static final void clearLegalInfo(Context context, String appIdentifier) throws IOException, ClassNotFoundException  {
        companion.clearLegalInfo(context, appIdentifier);
    }

    public static final void storeLegalInfoPackages(Context context, String appIdentifier, List<LocalLegalInfoPackage> localLegalInfoPackageList)  {
        companion.storeLegalInfoPackages(context, appIdentifier, localLegalInfoPackageList);
    }

    public static final void showLegalInfo(Context context, String appIdentifier, String legalInfoLanguage, String title)  {
        companion.showLegalInfo(context, appIdentifier, legalInfoLanguage, title);
    }
}
