/*
 * Backs a pager whose page count comes from the constructor. getItem creates a new EmptyFragment
 * for positions 0 to 4 and remembers it in currentFragment.
 */
package com.ixtatia.dashcamng.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixtatia.dashcamng.android.fragment.empty.EmptyFragment;
import com.ixtatia.dashcamng.android.util.Logger;

public class ViewerPagerAdapter extends FragmentPagerAdapter {

  private int pageCount;
  private Fragment currentFragment = new Fragment();

  public ViewerPagerAdapter(FragmentManager fm, int tabCount) {
    super(fm);
    this.pageCount = tabCount;
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public Fragment getItem(int position) {
    if (position < 0 || pageCount <= position) {
      Logger.errorIf("return null!!!!!", true);
      return null;
    }

    // A position of 5 or more that is still below pageCount matches no case. For it, the fragment
    // last stored in currentFragment is returned, which at first is a plain Fragment.
    switch (position) {
      case 0:
        currentFragment = new EmptyFragment();
        break;

      case 1:
        currentFragment = new EmptyFragment();
        break;

      case 2:
        currentFragment = new EmptyFragment();
        break;

      case 3:
        currentFragment = new EmptyFragment();
        break;

      case 4:
        currentFragment = new EmptyFragment();
        break;
    }
    return currentFragment;
  }

}
