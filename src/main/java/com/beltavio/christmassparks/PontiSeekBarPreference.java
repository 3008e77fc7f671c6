/*
 * A settings row whose seek bar position maps to a stored int through the "min", "max" and
 * "interval" attributes. For positive intervals, position = (value - min) / interval and value =
 * position * interval + min. Intervals -3 and -2 store the position itself and label it from 8
 * speed or 5 size strings. The label follows every move, but the stored value changes only on
 * touch release or through setValue. Moves also push limits onto linked rows right away: parallax
 * min and max clamp each other, and a zero shape fade-out forces shape time-between to zero.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class PontiSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private int maxValue      = 100;
	private int minValue      = 0;
	private int interval      = 1;
	private int currentValue  = 0;
	private String suffix = "";
	private String fullModeText = null;
	private boolean disabledMode = false;
	private boolean tracking = false;
	private SeekBar seekBar;
	private TextView valueText;
	private int [] sizeLabelIds = {R.string.seekBarTbSize1, R.string.seekBarTbSize2, R.string.seekBarTbSize3, R.string.seekBarTbSize4, R.string.seekBarTbSize5}; //ids for the string labels of the size presets
	private int [] speedLabelIds = {R.string.seekBarTbSpd0, R.string.seekBarTbSpd1, R.string.seekBarTbSpd2, R.string.seekBarTbSpd3, R.string.seekBarTbSpd4, R.string.seekBarTbSpd5, R.string.seekBarTbSpd6, R.string.seekBarTbSpd7}; //ids for the string labels of the speed presets

	public PontiSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(attrs);
	}

	public PontiSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(attrs);
	}

	private void initFromAttributes(AttributeSet attrs) {
		readAttributes(attrs);
	}

	private void trackSettingsScreen(){
		Settings settings = (Settings)getContext();
		String screen;

		// Only the six listed keys report a screen; any other key returns before calling
		// trackScreen.
		if (getKey().equals(getContext().getString(R.string.flashSize))){ screen = "Shapes settings"; }
		else if (getKey().equals(getContext().getString(R.string.snowCount))){ screen = "Snow settings"; }
		else if (getKey().equals(getContext().getString(R.string.worldColorSpd))){ screen = "World settings"; }
		else if (getKey().equals(getContext().getString(R.string.parallaxMin))){ screen = "Camera settings"; }
		else if (getKey().equals(getContext().getString(R.string.musicVolume))){ screen = "Sound settings"; }
		else if (getKey().equals(getContext().getString(R.string.sensorRange))){ screen = "Interaction settings"; }
		else{ return; }

		settings.trackScreen(screen, true);
	}

	/**
	 * Called by the paired parallax row; setValue moves this bar and persists the clamped value.
	 */
	private void clampToMax(int max){
		if (currentValue > max) {
			setValue(max);
		}
	}

	private void readAttributes(AttributeSet attrs) {
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "max", 100);
		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "min", 0);
		// A missing interval attribute gives 20, replacing the field's initial 1.
		interval = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "interval", 20);

		if (attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "suffix") != null){
			suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "suffix");
		}

		disabledMode = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "disabledMode", false);

		if (attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "fullMode") != null){
			fullModeText = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "fullMode");
		}
	}
	
	private void updateSeekBarRange(){
		switch (interval) {
			case -3:
				seekBar.setMax(speedLabelIds.length - 1);
				seekBar.setProgress(currentValue);
				return;
			case -2:
				seekBar.setMax(sizeLabelIds.length - 1);
				seekBar.setProgress(currentValue);
				return;
			default:
				// With min 0, max 100 and interval 20, the bar gets max 5, and value 60 gives
				// position 3. Integer division means value 70 also lands on 3.
				seekBar.setMax((maxValue - minValue) / interval);
				seekBar.setProgress((currentValue - minValue) / interval);
		}
	}

	private void clampToMin(int min) {
		if (currentValue < min) {
			setValue(min);
		}
	}

	private void notifyDependents(int value) {
		PontiSeekBarPreference sbPref;
		if (getKey().equals(getContext().getString(R.string.parallaxMax))) {
			sbPref = (PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxMin));
			// The position is turned into a value with this row's interval and min. For example,
			// interval 5, min 0 and position 4 give 20, so a min row above 20 drops to 20.
			sbPref.clampToMax(interval * value + minValue);

			updateValueText(value);
		} else if (getKey().equals(getContext().getString(R.string.parallaxMin))) {
			sbPref = (PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxMax));
			sbPref.clampToMin(interval * value + minValue);
		} else if (getKey().equals(getContext().getString(R.string.shapeFadeOut))) {
			PontiSeekBarPreference timePref = (PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeTimeBetween));
			// Setting fade-out to 0 forces time-between to 0 as well.
			if (value == 0) {
				timePref.setValue(value);
			}
		} else if (getKey().equals(getContext().getString(R.string.shapeTimeBetween))) {
			PontiSeekBarPreference fadePref = (PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeFadeOut));
			// While fade-out is 0, time-between is held at 0, so any drag snaps back. The toast
			// shows once per drag because tracking is cleared after the first one.
			if (fadePref.getValue() == 0) {
				setValue(0);
				if (tracking) {
					tracking = false;
					Toast.makeText(getContext(), getContext().getString(R.string.firstFadeOut), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void updateValueText(int progress){
		// Position 0 in disabledMode shows the disabled text before the full-mode and preset
		// checks.
		if (progress == 0 && disabledMode) {
			valueText.setText(R.string.seekBarDisabled);
		} else {
			// At the bar's top position, fullModeText replaces the number or preset label.
			if (fullModeText != null && progress == seekBar.getMax()) {
				valueText.setText(fullModeText);
				return;
			}

			switch (interval) {
				case -3:
					// Positions past the label array leave the text unchanged.
					if (progress < speedLabelIds.length) {
						valueText.setText(speedLabelIds[progress]);
					}
					break;
				case -2:
					if (progress < sizeLabelIds.length) {
						valueText.setText(sizeLabelIds[progress]);
					}
					break;
				default:
					// With min 10, interval 5, position 3 and suffix "%", the label reads "25%".
					valueText.setText(minValue + progress * interval + suffix);
			}
		}
	}
	
	public int getValue() {
		return currentValue;
	}
	
	public void setValue(int value) {
		// The value is stored as given; the bar and label follow only once onCreateView has
		// created them, but it is persisted either way. In preset modes the value is a bar
		// position.
		currentValue = value;

		if (seekBar != null && valueText != null) {
			updateSeekBarRange();
			updateValueText(seekBar.getProgress());
		}

		persistInt(currentValue);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.ponti_seekbar_layout, parent, false);

		// Both views must be assigned before updateSeekBarRange and updateValueText, which
		// dereference them.
		valueText = layout.findViewById(R.id.ponti_seekbar_value);
		seekBar   = layout.findViewById(R.id.ponti_seekbar);
		updateSeekBarRange();
		updateValueText(seekBar.getProgress());
		seekBar.setOnSeekBarChangeListener(this);

		trackSettingsScreen();

		return layout;
	}
	
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute gives 0.
        currentValue = a.getInt(index, 0);
        return currentValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Dependents are updated on each move and their setValue persists at once, while this
		// row's own value waits for onStopTrackingTouch.
		updateValueText(progress);
		notifyDependents(progress);
    }

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !state.getClass().equals(SeekBarSavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SeekBarSavedState myState = (SeekBarSavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		currentValue = myState.value;
		// The view may not exist yet; onCreateView sets the bar from currentValue.
		if (seekBar != null) {
			updateSeekBarRange();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so only the super state is
		// returned.
		if (isPersistent()) {
			return superState;
		}

		SeekBarSavedState myState = new SeekBarSavedState(superState);
		myState.value = currentValue;
		return myState;
	}
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
			currentValue = getPersistedInt(currentValue);
        } else {
			currentValue = (Integer) defaultValue;
			persistInt(currentValue);
        }
    }
    
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Lets notifyDependents show its toast only during a user drag, and only once per drag.
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;

		switch(interval) {
			case -3: case -2:
				// Preset modes store the bar position directly.
				currentValue = seekBar.getProgress();
				break;
			default:
				// Position 3 with interval 20 and min 0 stores 60.
				currentValue = seekBar.getProgress() * interval + minValue;
		}

		persistInt(currentValue);
	}

	/**
	 * Carries the value through instance state for a non-persistent preference; the int follows
	 * the super state in both the write and the read.
	 */
	private static class SeekBarSavedState extends BaseSavedState {
		int value;
		
		public SeekBarSavedState(Parcel source) {
			super(source);
			value = source.readInt();
		}

		public SeekBarSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}

        public static final Creator<SeekBarSavedState> CREATOR = new Creator<SeekBarSavedState>() {
            @Override
            public SeekBarSavedState createFromParcel(Parcel source) {
                return new SeekBarSavedState(source);
            }

            @Override
            public SeekBarSavedState[] newArray(int size) {
                return new SeekBarSavedState[size];
            }
        };
	}
}
