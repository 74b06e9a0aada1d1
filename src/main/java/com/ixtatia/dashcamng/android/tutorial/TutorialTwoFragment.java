/*
 * Tutorial page fragment that only inflates its layout; attachToRoot is false, so the fragment
 * framework adds the view to the container.
 */
package com.ixtatia.dashcamng.android.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.R;

public class TutorialTwoFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_02, container, false);
    }
}
