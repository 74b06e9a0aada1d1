/*
 * Wraps a LocalBroadcastManager and turns each service event into a local broadcast whose action
 * comes from BroadcastAction. Only two messages carry data: the fetched package list as a
 * Parcelable extra, and the update-check result as a boolean acceptance-required extra. Receivers
 * see these only if they are registered with the same manager.
 */
package com.ixtatia.ldsso.service;

import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.legal.model.LegalInfoPackageList;

public final class LegalInfoBroadcaster {
    private final LocalBroadcastManager localBroadcastManager;

    public LegalInfoBroadcaster(LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;
    }

    public final void sendHideLoadingScreen() {
        Intent intent = new Intent(BroadcastAction.NOTIFICATION_HIDE_LOADING_SCREEN.getIntentKey());
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void sendLegalInfoPackageList(LegalInfoPackageList packageList) {
        Intent intent = new Intent(BroadcastAction.NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED.getIntentKey());
        // The cast needs the package list to be Parcelable at runtime; otherwise it throws
        // ClassCastException before anything is sent.
        intent.putExtra(BroadcastAction.EXTRA_LEGAL_INFO_PACKAGE_LIST.getIntentKey(), (Parcelable) packageList);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void sendShowLoadingScreen() {
        Intent intent = new Intent(BroadcastAction.NOTIFICATION_SHOW_LOADING_SCREEN.getIntentKey());
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void sendUpdateCheckCompleted(boolean acceptanceRequired) {
        Intent intent = new Intent(BroadcastAction.NOTIFICATION_UPDATE_CHECK_COMPLETED.getIntentKey());
        intent.putExtra(BroadcastAction.EXTRA_ACCEPTANCE_REQUIRED.getIntentKey(), acceptanceRequired);
        localBroadcastManager.sendBroadcast(intent);
    }
}
