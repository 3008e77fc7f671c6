/*
 * Lets the user pick a colour with three 0–255 seek bars in a dialog and stores it as one int.
 * Blue sits in bits 0–7, green in 8–15 and red in 16–23, and bit 24 is an on/off flag that an
 * optional switch drives. onCreateDialogView splits the stored colour onto the bars and copies it
 * to pendingColor. onProgressChanged rebuilds pendingColor from the bars, and onDialogClosed
 * commits it to color only on a positive result. The row preview always shows the colour with bit
 * 24 masked off. When "switchbtn" is set, the row's switch reads and writes bit 24, and tapping
 * the row opens the dialog.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class PontiPickColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private boolean useSwitch = false;
	private int color = 0;
	private int pendingColor = 0;
	private Switch colorSwitch = null;
	private SeekBar [] seekBars;
	private TextView [] valueViews;
	/**
	 * Row i holds the bar and value label for the byte at shift i*8, so index 0 is blue, 1 green
	 * and 2 red.
	 */
	private int [][] seekBarIds =  {{R.id.b_seekbar, R.id.b_seekbar_val},
                                {R.id.g_seekbar, R.id.g_seekbar_val},
								{R.id.r_seekbar, R.id.r_seekbar_val}};
	private PontiImageView colorShowView;
	private PontiImageView currentColorView;
	
	public PontiPickColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		setWidgetLayoutResource(useSwitch ? R.layout.widget_image_switch : R.layout.widget_image);
		setDialogLayoutResource(R.layout.ponti_pickcolor_layout);
	}

	private void readAttributes(AttributeSet attrs) {
		// Must run before the constructor picks the widget layout, which depends on useSwitch.
		useSwitch = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "switchbtn", false);
    }

	private void trackSettingsScreen(){
		Settings settings = (Settings)getContext();

		if (getKey().equals(getContext().getString(R.string.sunInnerColor))){
			settings.trackScreen("Sun settings", true);
		}
	}

	private void updateAlphaFlag() {
		// Sets or clears bit 24 and keeps the colour bytes; with the switch on, 0x00FF8000 becomes
		// 0x01FF8000. Without a switch the flag is always cleared, and colorSwitch is not touched
		// because of the short-circuit.
		color = useSwitch && colorSwitch.isChecked() ? (color | 0x01000000) : 
											  		   (color & 0x00ffffff);

		persistInt(color);
	}

	private void syncSwitchState() {
		// Bit 24 alone decides the switch position; callers reach this only when useSwitch is set
		// and onCreateView has found the switch.
		colorSwitch.setChecked((color & 0x01000000) != 0);
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		
		// The preview and switch exist only after onCreateView, so before that only the field and
		// the stored value change.
		if (colorShowView != null) {
			colorShowView.setColor(this.color & 0x00ffffff);
			
			if (useSwitch) {
        syncSwitchState();
      }
		}

		persistInt(this.color);
	}

    @Override
	protected final View onCreateDialogView() {
		View layout = super.onCreateDialogView();
		seekBars = new SeekBar[3];
		valueViews = new TextView[3];
		currentColorView = layout.findViewById(R.id.current_color);
		currentColorView.setColor(color & 0x00ffffff);
		// Starting from the stored colour means cancelling leaves color untouched and bit 24
		// carries into the edit.
		pendingColor = color;

		for (int i = 0; i < 3; i++) {
			valueViews[i] = layout.findViewById(seekBarIds[i][1]);
			seekBars[i] = layout.findViewById(seekBarIds[i][0]);
			seekBars[i].setMax(0xff);
			// For color 0x01FF8040: i=0 gives 0x40 (64), i=1 gives 0x80 (128), i=2 gives 0xFF
			// (255).
			int value = (color >> i * 8) & 0xff;
			seekBars[i].setProgress(value);
			valueViews[i].setText(value + "");
			seekBars[i].setOnSeekBarChangeListener(this);
		}

		return layout;
	}

    @Override
	protected final View onCreateView(ViewGroup parent) {
    View layout = super.onCreateView(parent);
    colorShowView = layout.findViewById(R.id.color_show);
    colorShowView.setColor(color & 0x00ffffff);
    
    if (useSwitch) {
      colorSwitch = layout.findViewById(R.id.color_switch);
      syncSwitchState();
      colorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          updateAlphaFlag();
        }
      });

      // With the switch present, a tap elsewhere on the row opens the dialog through showDialog.
      layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showDialog(null);
        }
      });
    }

    // Reports "Sun settings" only for the sunInnerColor key; other keys report nothing.
    trackSettingsScreen();
    return layout;
	}

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
          // A cancelled dialog drops pendingColor, so bar moves made in it are lost.
          color = pendingColor;
          persistInt(color);

          if (colorShowView != null) {
            colorShowView.setColor(color & 0x00ffffff);
          }
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default gives 0x01000000: black with the flag bit set.
        color = a.getInt(index, 0x01000000);
        return color;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		for (int i = 0; i < 3; i++) {
			if (seekBar == seekBars[i]) {
				valueViews[i].setText(seekBar.getProgress() + "");
			}
		}
		
		// Keeps only bit 24 and adds the three bytes; they never overlap, so += works like OR.
		// Bars 64, 128, 255 with the flag set give 0x01FF8040.
		pendingColor = pendingColor & 0x01000000;
		pendingColor += seekBars[0].getProgress();
		pendingColor += seekBars[1].getProgress() << 8;
		pendingColor += seekBars[2].getProgress() << 16;
		currentColorView.setColor(pendingColor & 0x00ffffff);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Any state that is not this class's own is handed to super unchanged.
		if (state == null || !state.getClass().equals(PickColorSavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		PickColorSavedState myState = (PickColorSavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		color = myState.color;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so no extra state is written.
		if (isPersistent()) {
			return superState;
		}

		PickColorSavedState myState = new PickColorSavedState(superState);
		myState.color = color;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// Falls back to the current field when nothing has been stored yet.
			color = getPersistedInt(color);
		} else {
			color = (Integer) defaultValue;
			persistInt(color);
		}
	}

	/**
	 * Carries color through instance state for a non-persistent preference; the int is read after
	 * the super state, in the same order it is written.
	 */
	private static class PickColorSavedState extends BaseSavedState {
		int color;
		
		public PickColorSavedState(Parcel source) {
			super(source);
			color = source.readInt();
		}

		public PickColorSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(color);
		}

        public static final Creator<PickColorSavedState> CREATOR = new Creator<PickColorSavedState>() {
            @Override
            public PickColorSavedState createFromParcel(Parcel source) {
                return new PickColorSavedState(source);
            }

            @Override
            public PickColorSavedState[] newArray(int size) {
                return new PickColorSavedState[size];
            }
        };
	}
}
