/*
 * Shows one fixed layout with no state or behavior; inflating without attaching leaves adding the
 * view to the container to the fragment framework.
 */
package com.ixtatia.dashcamng.android.fragment.empty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.R;

public class EmptyFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup root, Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.fragment_empty, root, false);
	}
}
