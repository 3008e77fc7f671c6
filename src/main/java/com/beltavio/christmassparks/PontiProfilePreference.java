/*
 * A preset row that keeps its preset text from the XML default and applies it on click, either at
 * once or later through Settings.pendingProfileIndex. It works only inside the Settings activity,
 * and it refreshes that activity's profile state whenever its row view is built.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A preset row: the image and title of ponti_profile_layout. Its android:defaultValue holds the
 * preset in the user-profile hex format, applied by the user-profile loader on click.
 */
public class PontiProfilePreference extends PontiUserProfilePreference {
	public View layout;
	private String profileData;

	public PontiProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PontiProfilePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Runs inside the super constructor, so profileData has no field initializer.
		profileData = a.getString(index);
		return profileData;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Empty on purpose: the base class would read the preset's text default as a slot number.
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The cast requires the Settings activity as context, and the state refresh runs every
		// time a new row view is built.
		layout = super.onCreateView(parent);
		((Settings) getContext()).updateProfileState(getKey());
		return layout;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Settings settings = (Settings) getContext();
		// With an interstitial ready the preset is applied when it closes (Settings.onAdClosed).
		if (settings.adManager != null && settings.adManager.interstitial.b()) {
			// Stores this row's position in Settings.profilePreferenceKeys; when no key matches,
			// the previous pending index stays.
			for (int i = 0; i < Settings.profilePreferenceKeys.length; i++)
				if (getKey().equals(getContext().getString(Settings.profilePreferenceKeys[i])))
					Settings.pendingProfileIndex = i;
			settings.adManager.interstitial.c();
		} else {
			applyProfile();
		}
		return true;
	}

	public void applyProfile() {
		applyProfile(profileData);
	}

	public void applyLoadedProfile() {
		applyProfile(profileData);
	}

	public void freeUnusedResources() {
		clearBackground();
	}

	public void cleanup() {
		// cleanup also drops the view reference, which onCreateView sets again if the row is shown
		// later.
		clearBackground();
		layout = null;
	}
}
