/*
 * Shows the tutorial pages in a ViewPager with a two-dot indicator that stays in sync in both
 * directions. The "tutorial" intent extra sets the starting page and also decides what continue
 * does. A value of 1 means continue just finishes. Any other value opens MainActivity, saves
 * DISABLE_TUTORIAL so SplashActivity skips the tutorial from then on, and clears the task. The
 * base-class time check runs from onStart to onStop.
 */
package com.ixtatia.dashcamng.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.adapter.TabPagerAdapter;
import com.ixtatia.dashcamng.android.base.BaseActivity;
import com.ixtatia.dashcamng.android.preferences.PreferenceStore;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.view.CustomCircleIndicator;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.TitleBar;

public class TutorialActivity extends BaseActivity {

    private View rootView;
    private CustomCircleIndicator indicator;
    private PreferenceStore preferences;

    /**
     * Only page selection matters, and it moves the highlighted dot to match.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            indicator.selectDot(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void setupContinueButton() {
        ButtonRow buttonRow = new ButtonRow(rootView, R.id.btn_continue);
        buttonRow.setLabelText(getString(R.string.txt_continue));
        buttonRow.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                // The extra also picks the starting page. For example, with a value of 1 the pager
                // opens on the second page and continue simply returns to the caller.
                if (1 == getIntent().getIntExtra("tutorial", 0)) {
                    finish();
                } else {
                    startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                    // Saved into the same INFO_PREFERENCES store that SplashActivity reads;
                    // finishAffinity then closes this activity and the others in its task below
                    // it.
                    preferences.putValue("DISABLE_TUTORIAL", Boolean.TRUE);
                    finishAffinity();
                }
            }
        });
    }

    private void setupToolbar() {
        TitleBar titleBar = new TitleBar(rootView, R.id.toolbar);
        titleBar.showLogoMode(this, null);
    }

    private void setupViewPager() {
        ViewPager viewPager = findViewById(R.id.tutorial_view_pager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(pageChangeListener);

        indicator = findViewById(R.id.indicator);
        // The 5 dp spacing is converted to pixels for the current screen density.
        indicator.setItemMargin(AppUtils.dpToPx(this, 5));
        indicator.setAnimDuration(300);
        // Two dots are set up, so indicator positions 0 and 1 map to pager items 0 and 1.
        indicator.setupDots(2, R.drawable.common_symbol_white_2, R.drawable.common_symbol_white);
        indicator.setIOnIndicatorSelectedListener(new CustomCircleIndicator.OnIndicatorSelectedListener() {
            @Override
            public void onIndicatorSelected(final int position) {
                // Moving the pager fires onPageSelected, which selects the same dot again.
                viewPager.setCurrentItem(position);
            }
        });
        viewPager.setCurrentItem(getIntent().getIntExtra("tutorial", 0));

        findViewById(R.id.iv_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLegalInfo();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // ButtonRow and TitleBar look up their views from this root view.
        rootView = findViewById(android.R.id.content).getRootView();
        // Must be set before setupContinueButton, because the click handler writes to it.
        preferences = new PreferenceStore(this, "INFO_PREFERENCES");

        setupToolbar();
        setupViewPager();
        setupContinueButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started here and stopped in onStop, so the check runs only while the activity is
        // visible.
        startTimeCheck();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimeCheck();
    }
}
