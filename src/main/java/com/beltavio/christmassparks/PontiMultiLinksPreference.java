/*
 * A settings entry that shows a row of five icons, each opening a fixed social profile URL after
 * logging an analytics event under the 'ChristmasSparks Social Links' category. Both constructors
 * attach the widget layout, onCreateView finds the five icons by id and gives each a click
 * listener, and every click goes through trackAndOpenLink, which needs the hosting Context to be
 * Settings for its tracker. The persisted int and the saved-state handling follow the same pattern
 * as PontiCustomPreference and are not read by the clicks.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PontiMultiLinksPreference extends Preference {
	private int selectedValue = 0;
	/**
	 * The order of these ids fixes which icon gets which link in onCreateView; widget_multi_links
	 * must contain all five, or the missing entry stays null and its listener setup fails.
	 */
	private int[] linkIds = { R.id.img_link1, R.id.img_link2, R.id.img_link3, R.id.img_link4, R.id.img_link5 };
	/**
	 * Null until the first onCreateView, then refilled each time a view is created.
	 */
	private ImageView[] linkViews;

	public PontiMultiLinksPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Puts the icon row into the preference's widget area; without it the ids looked up in
		// onCreateView are not found.
		this.setWidgetLayoutResource(R.layout.widget_multi_links);
	}

	public PontiMultiLinksPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setWidgetLayoutResource(R.layout.widget_multi_links);
	}

	// newer flags vs deprecated FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
	private int getIntentFlags() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
				: (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	}

	// track event & open the given url
	private void trackAndOpenLink(String url, String linkName) {
		final int INTENT_FLAGS = getIntentFlags();

		Tracker t = ((Settings) getContext()).analyticsTracker;
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.b("ChristmasSparks Social Links");
		// The action is the link name plus " clicked", for example "Facebook clicked".
		builder.a(linkName + " clicked");
		t.a(builder.a());

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(INTENT_FLAGS);
		getContext().startActivity(intent);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View layout = super.onCreateView(parent);

		// Rebuilt on every view creation so the listeners attach to the views currently on screen.
		linkViews = new ImageView[linkIds.length];
		for (int i = 0; i < linkIds.length; i++)
			linkViews[i] = layout.findViewById(linkIds[i]);

		// Index 0 to 4 map in turn to the Facebook, Twitter, Google+, YouTube and Instagram links.
		linkViews[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackAndOpenLink("https://www.facebook.com/example.page", "Facebook");
			}
		});

		linkViews[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackAndOpenLink("https://twitter.com/example_page", "Twitter");
			}
		});

		linkViews[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackAndOpenLink("https://plus.google.com/000000000000000000000", "Google+");
			}
		});

		linkViews[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackAndOpenLink("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", "YouTube");
			}
		});

		linkViews[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackAndOpenLink("https://www.instagram.com/example.page/", "Instagram");
			}
		});

		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads the XML default as an int, 0 when absent, and keeps it in selectedValue.
		selectedValue = a.getInt(index, 0);
		return selectedValue;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a LinksSavedState made by this class is unpacked; any other state goes to the
		// superclass unchanged.
		if (state == null || !state.getClass().equals(LinksSavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		LinksSavedState myState = (LinksSavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		selectedValue = myState.savedValue;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads from storage, so its value is not also saved here.
		if (isPersistent()) return superState;

		final LinksSavedState myState = new LinksSavedState(superState);
		myState.savedValue = selectedValue;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// Restore reads the stored int with the current value as fallback; otherwise the default
		// is adopted and persisted.
		if (restore) selectedValue = getPersistedInt(selectedValue);
		else {
			selectedValue = (Integer) defaultValue;
			persistInt(selectedValue);
		}
	}

	/**
	 * Same layout as the other preference's saved state: superclass state, then one int, read back
	 * in that order.
	 */
	private static class LinksSavedState extends BaseSavedState {
		int savedValue;

		public LinksSavedState(Parcel source) {
			super(source);
			savedValue = source.readInt();
		}

		public LinksSavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<LinksSavedState> CREATOR = new Parcelable.Creator<LinksSavedState>() {
			public LinksSavedState createFromParcel(Parcel in) {
				return new LinksSavedState(in);
			}

			public LinksSavedState[] newArray(int size) {
				return new LinksSavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedValue);
		}
	}
}
