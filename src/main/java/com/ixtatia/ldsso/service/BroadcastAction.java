/*
 * Holds the string keys shared by the service and its receivers: actions for local broadcasts and
 * the names of extras that carry their payloads. Each constant wraps one fixed key, which is read
 * through getIntentKey. The EXTRA_ constants name intent extras, not broadcast actions.
 */
package com.ixtatia.ldsso.service;

public enum BroadcastAction {
    NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED("com.ixtatia.ldsso.service.LDSSOService.notification_legal_info_package_list_fetched"),
    EXTRA_LEGAL_INFO_PACKAGE_LIST("com.ixtatia.ldsso.service.LDSSOService.extra_legal_info_package_list"),
    NOTIFICATION_UPDATE_CHECK_COMPLETED("com.ixtatia.ldsso.service.LDSSOService.notification_update_check_completed"),
    EXTRA_ACCEPTANCE_REQUIRED("com.ixtatia.ldsso.LDSSONotificationReceiver.extra_acceptance_required"),
    NOTIFICATION_SHOW_LOADING_SCREEN("com.ixtatia.ldsso.service.LDSSOService.show_loading_screen"),
    NOTIFICATION_HIDE_LOADING_SCREEN("com.ixtatia.ldsso.service.LDSSOService.hide_loading_screen"),
    NOTIFICATION_TOU_ACCEPTED("com.ixtatia.ldsso.service.LDSSOService.tou_accepted");

    private final String intentKey;

    BroadcastAction(String intentKey) {
        this.intentKey = intentKey;
    }

    public final String getIntentKey() {
        return this.intentKey;
    }
}
