/*
 * Re-exports view ids from the legal module's R class as public int constants. The legal screens
 * use these field names instead of R.id directly, and each value equals its R.id counterpart.
 */
package app.legalinfo;

import app.legal.info.R;

/**
 * View ids of the two legal layouts, under the names the legal screens use.
 */
public final class IdRes {
    public static final int acceptButton = R.id.accept_button;
    public static final int rejectButton = R.id.reject_button;
    public static final int bottomEventScrollView = R.id.bottom_event_scroll_view;
    public static final int touButtons = R.id.tou_buttons;
    public static final int legalWebView = R.id.legal_web_view;
    public static final int aboutWebView = R.id.about_web_view;
    public static final int overviewLayout = R.id.overview_layout;
}
