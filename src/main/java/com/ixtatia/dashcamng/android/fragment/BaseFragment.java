/*
 * Serves as a template for app fragments. onAttach keeps the host as MainActivity, and onCreate
 * fetches the storage paths, dash cam client and navigator singletons. onCreateView inflates the
 * subclass's layout, makes its root swallow touches, then calls initViews, initValues and
 * initActions in that order. Subclasses supply the layout id and the three init steps and may rely
 * on these fields from onCreateView on.
 */
package com.ixtatia.dashcamng.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.activity.MainActivity;
import com.ixtatia.dashcamng.android.navigation.FragmentStack;
import com.ixtatia.dashcamng.android.util.DashCamClient;
import com.ixtatia.dashcamng.android.util.StoragePaths;

import java.util.Locale;

public abstract class BaseFragment extends Fragment {

	protected static float fullAlpha = 1.0f;
	protected static float halfAlpha = 0.5f;

	protected Context context;
	protected View rootView;
	
	public DashCamClient dashCamClient;
	protected StoragePaths storage;
	protected MainActivity mainActivity;
	public FragmentStack navigator;

	protected abstract int getLayoutResId();
	protected abstract void initViews();
	protected abstract void initValues();
	protected abstract void initActions();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		this.mainActivity = (MainActivity) context;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		this.storage = StoragePaths.getInstance(context);
		this.dashCamClient = DashCamClient.getInstance(context);
		// Relies on onAttach, which the fragment lifecycle runs before onCreate, having stored the
		// main activity.
		this.navigator = getMainActivity().getNavigator();
		initLocale();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	};

	protected void initLocale() {
		Locale.getDefault();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(getLayoutResId(), container, false);
		// Consume touches so they do not reach views behind this fragment.
		this.rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Views must be found before values and actions use them, which is why this order is kept.
		initViews();
		initValues();
		initActions();
		return rootView;
	};

	public MainActivity getMainActivity() {
		return this.mainActivity;
	}

	public String getLocalizedString(int stringId) {
		return this.mainActivity.getString(stringId);
	}
}
