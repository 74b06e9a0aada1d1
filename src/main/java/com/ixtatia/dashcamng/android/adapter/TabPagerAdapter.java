/*
 * Supplies a two-page tutorial pager. Each getItem call creates a new TutorialOneFragment or
 * TutorialTwoFragment and keeps the latest one in currentFragment.
 */
package com.ixtatia.dashcamng.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixtatia.dashcamng.android.tutorial.TutorialOneFragment;
import com.ixtatia.dashcamng.android.tutorial.TutorialTwoFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

  /**
   * Static, so every instance shares the same count of 2.
   */
  private static int pageCount = 2;
  private Fragment currentFragment = new Fragment();

  public TabPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public Fragment getItem(int position) {
    // Positions outside 0 to pageCount - 1 return null instead of a fragment.
    if (position < 0 || pageCount <= position) {
      return null;
    }
    switch (position) {
      case 0:
        currentFragment = new TutorialOneFragment();
        break;

      case 1:
        currentFragment = new TutorialTwoFragment();
        break;
    }
    return currentFragment;
  }
}
