/*
 * A switch preference that disables itself at construction when its key is sensorsOn and the
 * hosting Settings has hasSensor false. Each constructor repeats the check after super, so getKey
 * reflects whatever super has set up, and the context must be a Settings for that key.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class PontiSwitchPreference extends SwitchPreference {
	public PontiSwitchPreference(Context context) {
		super(context);

		if (getContext().getString(R.string.sensorsOn).equals(getKey())){
			applySensorState((Settings)context);
		}
	}

	public PontiSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (getContext().getString(R.string.sensorsOn).equals(getKey())){
			applySensorState((Settings)context);
		}
	}

	public PontiSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (getContext().getString(R.string.sensorsOn).equals(getKey())){
			applySensorState((Settings)context);
		}
	}

	private void applySensorState(Settings settings){
		if (!settings.hasSensor){
			setEnabled(false);
		}
	}
}
