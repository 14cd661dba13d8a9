/*
 * Gives fragments a shared base: onAttach caches the host activity in context, and the helpers add
 * a fragment on top of the back stack, open a link in a viewing activity, or pop the top
 * back-stack entry. onBack and goBack both end in onBackPressed, so a subclass that overrides
 * onBackPressed changes all three.
 */
package com.garrivik.app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Base of the newer fragments; also the placeholder fragment of the main screen's tabs.
 * {@link #onBackPressed()} pops the top fragment of the back stack.
 */
public class BaseFragment extends Fragment {

	/**
	 * Null until onAttach runs; subclasses read it, so it is only usable once the fragment is
	 * attached.
	 */
	public Activity context;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = getActivity();
	}

	/**
	 * Shows the fragment over the container's current one; Back removes it again.
	 */
	public void addFragment(int containerId, Fragment fragment) {
		getActivity().getSupportFragmentManager().beginTransaction().add(containerId, fragment)
				.addToBackStack(null).commit();
	}

	public void openUrl(String url) {
		// Throws ActivityNotFoundException when no installed app handles the link.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void onBackPressed() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	public void onBack() {
		onBackPressed();
	}

	public void goBack() {
		onBackPressed();
	}
}
