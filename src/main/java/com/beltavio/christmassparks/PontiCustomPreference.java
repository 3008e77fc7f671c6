/*
 * A settings-screen entry whose click behaviour depends on its key: it records an analytics event,
 * then opens a store page, a web page, a share sheet or a consent form. Every path casts the
 * hosting Context to Settings for its tracker, rating helpers, consent object and static
 * featured-app override arrays, so the preference only works inside that activity. The
 * constructors apply the featured-app overrides before any view exists, and onCreateView registers
 * this object as its own click listener. An int value is kept for persistence and saved instance
 * state but is not read by the click handling.
 */
package com.beltavio.christmassparks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PontiCustomPreference extends Preference implements Preference.OnPreferenceClickListener {
	/**
	 * Set from the XML default or from storage, and carried through SavedState when the preference
	 * is not persistent.
	 */
	private int selectedValue = 0;
	/**
	 * Parallel to featAppTitles and featAppPackages, indexed 0 to 2: each slot's key string
	 * resource, the title used in the analytics action and the package opened in the store;
	 * loadOverrides may replace the last two.
	 */
	private int[] featAppStringIds = { R.string.featApp1, R.string.featApp2, R.string.featApp3 };
	private String[] featAppTitles = { "Golden Diamonds LWP", "Hover Hearts 3D LWP", "Ponti Street Video" };
	private String[] featAppPackages = { "com.beltavio.interactivediamondsii",
			"com.beltavio.hoverhearts3d", "com.beltavio.pontistreetvideo" };

	public PontiCustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadOverrides();
	}

	public PontiCustomPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadOverrides();
	}

	// newer flags vs deprecated FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
	private int getIntentFlags() {
		// Both branches add NO_HISTORY and MULTIPLE_TASK, and only the middle flag depends on the
		// API level; NO_HISTORY keeps the opened screen out of the back stack once the user leaves
		// it.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
				: (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	}

	// open a browser to the url
	private void openUrl(String url) {
		final int INTENT_FLAGS = getIntentFlags();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(INTENT_FLAGS);
		getContext().startActivity(intent);
	}

	private void shareApp() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		final int INTENT_FLAGS = getIntentFlags();
		sendIntent.setType("text/plain");
		sendIntent.addFlags(INTENT_FLAGS);
		// The shared text is the localized recommendation, a space, and a store link whose id is
		// this app's own package name from getPackageName().
		sendIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.tRecommendation)
				+ " http://play.google.com/store/apps/details?id=" + getContext().getPackageName());
		getContext().startActivity(sendIntent);
	}

	private void loadOverrides() {
		// Precondition: the hosting Context must be the Settings activity, or this cast throws
		// ClassCastException during construction.
		Settings myContext = (Settings) getContext();
		final int APPS_COUNT = myContext.iconCount;

		// Overrides apply only when all three arrays exist and each is exactly iconCount
		// long; that count must not exceed the three built-in slots, since featAppStringIds is
		// indexed by the same i.
		if (Settings.iconBitmaps != null && Settings.packageNames != null && Settings.titles != null
				&& Settings.iconBitmaps.length == APPS_COUNT && Settings.packageNames.length == APPS_COUNT
				&& Settings.titles.length == APPS_COUNT) {
			// Only the slot whose key string equals this preference's key is changed, and only
			// when its bitmap is non-null; a null bitmap keeps that slot's built-in title and
			// package.
			for (int i = 0; i < APPS_COUNT; i++)
				if (getKey().equals(getContext().getString(featAppStringIds[i])) && Settings.iconBitmaps[i] != null) {
					featAppPackages[i] = Settings.packageNames[i];
					featAppTitles[i] = Settings.titles[i];
					setTitle(featAppTitles[i]);
					setIcon(new BitmapDrawable(getContext().getResources(), Settings.iconBitmaps[i]));
				}
		}
	}

	private void openPublisherPage() {
		final int INTENT_FLAGS = getIntentFlags();
		try {
			// Tries the store app's scheme first; if no installed app handles it, startActivity
			// throws and the catch opens the same search as a web page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:BeltaVio"));
			intent.addFlags(INTENT_FLAGS);
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/search?q=pub:BeltaVio"));
			intent.addFlags(INTENT_FLAGS);
			getContext().startActivity(intent);
		}
	}

	// open the app store page of this app
	public void trackAndOpenOwnStore(String category, String action) {
		trackAndOpenStore(category, action, getContext().getPackageName());
	}

	// track event & open the app store page of the given package name
	public void trackAndOpenStore(String category, String action, String targetPackage) {
		final int INTENT_FLAGS = getIntentFlags();

		// The tracker must already be set on Settings, since the event is sent before any intent
		// is started.
		Tracker t = ((Settings) getContext()).analyticsTracker;
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.b(category);
		builder.a(action);
		t.a(builder.a());

		try {
			final String URL_FORMAT = "%s?id=%s";
			final String PLAY_MARKET_URI = "market://details";
			// URL_FORMAT joins the base and the package with "?id=", so a targetPackage p becomes
			// the details base followed by "?id=" and p.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(URL_FORMAT, PLAY_MARKET_URI,
					targetPackage)));
			intent.addFlags(INTENT_FLAGS);
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			final String URL_FORMAT = "%s?id=%s";
			final String PLAY_STORE_URI = "http://play.google.com/store/apps/details";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(URL_FORMAT, PLAY_STORE_URI,
					targetPackage)));
			intent.addFlags(INTENT_FLAGS);
			getContext().startActivity(intent);
		}
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View layout = super.onCreateView(parent);
		// Looks itself up by key and registers as its own click listener; this repeats on each
		// view creation and just sets the same listener again.
		findPreferenceInHierarchy(getKey()).setOnPreferenceClickListener(this);

		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, 0 when absent, and is also kept in selectedValue.
		selectedValue = a.getInt(index, 0);
		return selectedValue;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String action;
		String packageName;
		Settings myContext = (Settings) getContext();

		// Keys are compared against string resources in this order; a key matching none of them
		// does nothing, yet the click is still reported as handled.
		if (getKey().equals(getContext().getString(R.string.rateApp))) {
			trackAndOpenOwnStore("ChristmasSparks Other Settings", "'Rate App' clicked");
			// After the store opens, the rate-prompt state in Settings is reset: shown count 0,
			// app marked rated and the shared static dialog state set to -1.
			myContext.saveDialogShowCount(0);
			myContext.markAppRated();
			Settings.rateDialogState = -1;
		} else if (getKey().equals(getContext().getString(R.string.moreApps))) {
			Tracker t = myContext.analyticsTracker;
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.b("ChristmasSparks Other Settings");
			builder.a("'More Apps' clicked");
			t.a(builder.a());

			openPublisherPage();
		} else if (getKey().equals(getContext().getString(R.string.shareApp))) {
			Tracker t = myContext.analyticsTracker;
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.b("ChristmasSparks Other Settings");
			builder.a("'Share With Friends' clicked");
			t.a(builder.a());

			shareApp();
		} else if (getKey().equals(getContext().getString(R.string.featApp1))) {
			// Featured slots use the title and package as possibly overridden by loadOverrides; a
			// title T gives the action "'T' clicked".
			action = "'" + featAppTitles[0] + "' clicked";
			packageName = featAppPackages[0];
			trackAndOpenStore("ChristmasSparks Other Settings", action, packageName);
		} else if (getKey().equals(getContext().getString(R.string.featApp2))) {
			action = "'" + featAppTitles[1] + "' clicked";
			packageName = featAppPackages[1];
			trackAndOpenStore("ChristmasSparks Other Settings", action, packageName);
		} else if (getKey().equals(getContext().getString(R.string.featApp3))) {
			action = "'" + featAppTitles[2] + "' clicked";
			packageName = featAppPackages[2];
			trackAndOpenStore("ChristmasSparks Other Settings", action, packageName);
		} else if (getKey().equals(getContext().getString(R.string.creditsFreeSFX))) {
			Tracker t = myContext.analyticsTracker;
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.b("ChristmasSparks Other Settings");
			builder.a("'Credits FreeSFX' clicked");
			t.a(builder.a());

			openUrl("https://www.freesfx.co.uk/");
		} else if (getKey().equals(getContext().getString(R.string.creditsMusicNoteWorld))) {
			Tracker t = myContext.analyticsTracker;
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.b("ChristmasSparks Other Settings");
			builder.a("'Credits Music-Note World' clicked");
			t.a(builder.a());

			openUrl("http://www.musicnote-world.com/");
		} else if (getKey().equals(getContext().getString(R.string.privacyPolicy))) {
			Tracker t = myContext.analyticsTracker;
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.b("ChristmasSparks Other Settings");
			builder.a("'Privacy Policy' clicked");
			t.a(builder.a());

			openUrl("http://www.vendor.example/privacy-policy/");
		} else if (getKey().equals(getContext().getString(R.string.consentEU))) {
			Tracker t = myContext.analyticsTracker;
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.b("ChristmasSparks Other Settings");
			builder.a("'EU Users Consent' clicked");
			t.a(builder.a());

			// The event is logged either way, but the form is only shown when Settings holds a
			// consent object.
			if (myContext.euConsent != null) myContext.euConsent.showConsentFormIfNeeded();
		}

		// Returning true marks the click as consumed for every key.
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a SavedState made by this class is unpacked; any other state, including the plain
		// one returned while persistent, goes to the superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		selectedValue = myState.savedValue;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage through onSetInitialValue, so the
		// value is not also put into the saved state.
		if (isPersistent()) return superState;

		final SavedState myState = new SavedState(superState);
		myState.savedValue = selectedValue;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the current selectedValue is the fallback if nothing is stored;
		// otherwise the Integer from onGetDefaultValue is adopted and written to storage at once.
		if (restore) selectedValue = getPersistedInt(selectedValue);
		else {
			selectedValue = (Integer) defaultValue;
			persistInt(selectedValue);
		}
	}

	/**
	 * Parcels the superclass state followed by one int; the Parcel constructor must read fields in
	 * the same order that writeToParcel writes them.
	 */
	private static class SavedState extends BaseSavedState {
		int savedValue;

		public SavedState(Parcel source) {
			super(source);
			savedValue = source.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild the state from a Parcel when it is
		 * restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedValue);
		}
	}
}
