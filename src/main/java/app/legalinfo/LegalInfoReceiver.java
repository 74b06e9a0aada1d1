/*
 * Listens on a LocalBroadcastManager for legal-info broadcasts and turns each recognised action
 * into a call on one of four overridable callbacks. register adds five action keys to a filter and
 * sets the registered flag, and unregister removes the receiver and clears the flag. onReceive
 * matches the action against its branches and calls the matching callback; actions with no branch
 * are ignored. The base callback bodies throw, so a subclass needs an override for each callback
 * it can receive.
 */
package app.legalinfo;

import kotlin.jvm.internal.Intrinsics;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.legal.model.LegalInfoPackageList;

import com.ixtatia.ldsso.service.BroadcastAction;

public class LegalInfoReceiver extends BroadcastReceiver {
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Reflects only the register and unregister calls made on this object, not any state held by
     * the broadcast manager.
     */
    private boolean registered;


    public LegalInfoReceiver(LocalBroadcastManager localBroadcastManager) {
        Intrinsics.checkNotNullParameter(localBroadcastManager, "localBroadcastManager");
        this.localBroadcastManager = localBroadcastManager;
    }

    public final boolean isRegistered() {
        return registered;
    }

    /**
     * Receives the list unparcelled from the broadcast extra; this base version throws.
     */
    public void onLegalInfoPackageListFetched(LegalInfoPackageList legalInfoPackageList) {
        throw null;
    }

    public void onUpdateCheckCompleted(boolean acceptanceRequired) {
        throw null;
    }

    public void onShowLoadingScreen() {
        throw null;
    }

    public void onHideLoadingScreen() {
        throw null;
    }

    /**
     * Must be called before any broadcasts arrive, and paired with unregister so that the manager
     * drops this receiver.
     */
    public final void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastAction.NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED.getIntentKey());
        intentFilter.addAction(BroadcastAction.NOTIFICATION_UPDATE_CHECK_COMPLETED.getIntentKey());
        intentFilter.addAction(BroadcastAction.NOTIFICATION_SHOW_LOADING_SCREEN.getIntentKey());
        intentFilter.addAction(BroadcastAction.NOTIFICATION_HIDE_LOADING_SCREEN.getIntentKey());
        intentFilter.addAction(BroadcastAction.NOTIFICATION_TOU_ACCEPTED.getIntentKey());
        localBroadcastManager.registerReceiver(this, intentFilter);
        registered = true;
    }

    public final void unregister() {
        localBroadcastManager.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Null intents or actions are ignored. compareTo(...) == 0 is an exact, case-sensitive
        // string match.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().compareTo(BroadcastAction.NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED.getIntentKey()) == 0) {
                Parcelable legalInfoPackageList = intent.getParcelableExtra(BroadcastAction.EXTRA_LEGAL_INFO_PACKAGE_LIST.getIntentKey());
                // Throws if the extra is missing. The cast expects the sender to have put a
                // LegalInfoPackageList under this key.
                Intrinsics.checkNotNullExpressionValue(legalInfoPackageList, "legalInfoPackageList");
                onLegalInfoPackageListFetched((LegalInfoPackageList) legalInfoPackageList);
            } else if (intent.getAction().compareTo(BroadcastAction.NOTIFICATION_UPDATE_CHECK_COMPLETED.getIntentKey()) == 0) {
                // Defaults to true when the extra is absent, so a missing flag is treated as
                // acceptance being required.
                onUpdateCheckCompleted(intent.getBooleanExtra(BroadcastAction.EXTRA_ACCEPTANCE_REQUIRED.getIntentKey(), true));
            } else if (intent.getAction().compareTo(BroadcastAction.NOTIFICATION_SHOW_LOADING_SCREEN.getIntentKey()) == 0) {
                onShowLoadingScreen();
            } else if (intent.getAction().compareTo(BroadcastAction.NOTIFICATION_HIDE_LOADING_SCREEN.getIntentKey()) == 0) {
                onHideLoadingScreen();
            }
        }
    }
}
