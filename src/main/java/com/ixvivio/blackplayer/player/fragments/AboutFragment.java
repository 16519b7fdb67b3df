/*
 * Fills the About layout with the application label as title and "Version" plus the package's
 * version name, adding a debug marker on debug builds, with all three texts in the app's
 * typefaces.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.BuildConfig;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

/**
 * The About page: the app name, its version and a short description.
 */
public class AboutFragment extends SherlockFragment {
	private final static String tag = "AboutFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes the container's background; the inflated layout is attached by the framework,
		// which is why attachToRoot is false.
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views exist only after onCreateView returned, so they are looked up here through
		// getView().
		TextView tvTitle = (TextView) getView().findViewById(R.id.tv_about_title);
		TextView tvVersion = (TextView) getView().findViewById(R.id.tv_about_version);
		TextView tvText = (TextView) getView().findViewById(R.id.tv_about_text);
		tvTitle.setTypeface(TypefaceResources.getBold(getSherlockActivity()));
		tvVersion.setTypeface(TypefaceResources.getRegular(getSherlockActivity()));
		tvText.setTypeface(TypefaceResources.getRegular(getSherlockActivity()));

		PackageManager pm = getSherlockActivity().getPackageManager();
		// The title is the application label from the manifest, not a fixed string.
		tvTitle.setText(getSherlockActivity().getApplicationInfo().loadLabel(pm));

		String version;
		try {
			// Flag 0 asks for no extra package details; only versionName is read.
			version = "Version " + pm.getPackageInfo(getSherlockActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(tag, "Own package not found", e);
			// An empty version keeps the debug suffix and setText working when the lookup fails.
			version = "";
		}
		if (BuildConfig.DEBUG)
			version += " (debug)";
		tvVersion.setText(version);
	}
}
