/*
 * Shows the terms of use on the legal info screen, with accept and deny buttons that are restyled
 * and enabled only once the scroll view reports its bottom. Button labels and the warning dialog
 * texts come from intent extras. Accepting clears the stored legal info for the app identifier,
 * sets RESULT_OK and finishes. Denying, or pressing back, only shows a warning dialog that cannot
 * be cancelled, so neither of them closes the screen. Views are found through a per-activity id
 * cache, and the bottom listener registered in onCreate is removed in onDestroy.
 */
package com.ixtatia.ldsso.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.legalinfo.IdRes;
import app.legalinfo.LegalInfoHelper;
import app.legalinfo.LegalInfoLayoutRes;
import app.legalinfo.LegalInfoStringRes;

import java.io.IOException;
import java.util.HashMap;

public final class TermsOfUseActivity extends LegalInfoActivity implements BottomEventScrollView.Listener {

    /**
     * Intent extra keys that the starter of this activity fills; a missing extra gives a null
     * title, message or button label.
     */
    private static final String EXTRA_WARNING_TITLE = "ExtraWarningTitle";
    private static final String EXTRA_WARNING_TEXT = "ExtraWarningText";
    private static final String EXTRA_WARNING_ACCEPT_BUTTON_TEXT = "ExtraWarningAcceptButtonText";
    private static final String EXTRA_TOU_ACCEPT_BUTTON_TEXT = "ExtraTouAcceptButtonText";
    private static final String EXTRA_TOU_DENY_BUTTON_TEXT = "ExtraTouDenyButtonText";
    /**
     * Maps a view id to its view; it is created lazily on the first findViewCached call.
     */
    private HashMap viewCache;

    /**
     * Calls findViewById only on a cache miss and stores the result under the id. A null result is
     * stored too, but get returns null for it again, so the lookup is retried on the next call.
     */
    public View findViewCached(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    /**
     * Listener callback from the scroll view. Both buttons first get the active background and
     * text colour and are then enabled, so neither choice can be made before the text has been
     * scrolled to its end.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onBottomReached() {
        Button button = (Button) findViewCached(IdRes.acceptButton);
        button.setBackground(ContextCompat.getDrawable(this, LegalInfoLayoutRes.buttonBackground));
        button.setTextColor(ContextCompat.getColor(this, LegalInfoStringRes.buttonTextColor));

        button = (Button) findViewCached(IdRes.rejectButton);
        button.setBackground(ContextCompat.getDrawable(this, LegalInfoLayoutRes.buttonBackground));
        button.setTextColor(ContextCompat.getColor(this, LegalInfoStringRes.buttonTextColor));

        button = (Button) findViewCached(IdRes.acceptButton);
        button.setEnabled(true);
        button = (Button) findViewCached(IdRes.rejectButton);
        button.setEnabled(true);
    }

    /**
     * The positive button has no listener, so it only dismisses the dialog. With back and outside
     * touches unable to cancel it, that button is the only way to close the warning.
     */
    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getIntent().getStringExtra(EXTRA_WARNING_TITLE));
        builder.setMessage(getIntent().getStringExtra(EXTRA_WARNING_TEXT));
        builder.setPositiveButton(getIntent().getStringExtra(EXTRA_WARNING_ACCEPT_BUTTON_TEXT), null);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The null guard covers themes without an action bar, where getSupportActionBar returns null.
     */
    private void setHomeUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * super is not called, so back never finishes this activity; it only shows the warning.
     */
    @Override
    public void onBackPressed() {
        showWarningDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the up arrow, so the toolbar offers no way out of the screen either.
        setHomeUpEnabled(false);
        ((BottomEventScrollView) findViewCached(IdRes.bottomEventScrollView)).addOnBottomListener(this);
        LinearLayout llTOUButtons = (LinearLayout) findViewCached(IdRes.touButtons);
        llTOUButtons.setVisibility(View.VISIBLE);


        // Deny button: its label comes from the extra, and a click shows the warning through
        // onDenyClicked.
        Button button = (Button) findViewCached(IdRes.rejectButton);
        button.setText(getIntent().getStringExtra(EXTRA_TOU_DENY_BUTTON_TEXT));
        button = (Button) findViewCached(IdRes.rejectButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TermsOfUseActivity.onDenyClicked(TermsOfUseActivity.this);
            }
        });
        button = (Button) findViewCached(IdRes.acceptButton);
        button.setText(getIntent().getStringExtra(EXTRA_TOU_ACCEPT_BUTTON_TEXT));
        button = (Button) findViewCached(IdRes.acceptButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Accept clears the stored legal info for the current app identifier before
                // reporting RESULT_OK to the caller.
                try {
                    LegalInfoHelper.clearLegalInfo(TermsOfUseActivity.this, TermsOfUseActivity.this.getAppIdentifier());
                } catch (IOException | ClassNotFoundException e) {
                    // Failure is ignored; the screen closes either way.
                }
                TermsOfUseActivity.this.setResult(Activity.RESULT_OK);
                TermsOfUseActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the listener pairs with its registration in onCreate, so the scroll view stops
        // calling back into a destroyed activity.
        super.onDestroy();
        ((BottomEventScrollView) findViewCached(IdRes.bottomEventScrollView)).removeOnBottomListener(this);
    }

    /**
     * Static entry point used by the deny click listener; it does the same as calling
     * showWarningDialog on the given activity.
     */
    public static final void onDenyClicked(TermsOfUseActivity activity) {
        activity.showWarningDialog();
    }
}
