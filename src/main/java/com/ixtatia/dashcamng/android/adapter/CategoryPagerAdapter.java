/*
 * Supplies a pager with four MediaListFragment pages, which are built once in the constructor and
 * returned by index. Each page gets its category index under "category" and the shared flag under
 * "FILE_TYPE_BB".
 */
package com.ixtatia.dashcamng.android.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixtatia.dashcamng.android.gallery.MediaListFragment;

import java.util.ArrayList;
import java.util.List;

public class CategoryPagerAdapter extends FragmentPagerAdapter {
  private List<Fragment> fragments = new ArrayList<>();

  /**
   * All four pages are built up front, one per category 0 to 3, and all share the same blackBox
   * flag.
   */
  public CategoryPagerAdapter(FragmentManager fm, boolean blackBox) {
    super(fm);
    for (int i = 0; i < 4; i++) {
      Fragment fr = new MediaListFragment();
      Bundle bundle = new Bundle();
      bundle.putInt("category", i);
      bundle.putBoolean("FILE_TYPE_BB", blackBox);
      fr.setArguments(bundle);
      fragments.add(fr);
    }
  }

  @Override
  public int getCount() {
    return fragments != null ? fragments.size() : 0;
  }

  @Override
  public Fragment getItem(int position) {
    // Returns the instance built in the constructor rather than a new one, so position must be 0
    // to 3.
    return fragments.get(position);
  }
}
