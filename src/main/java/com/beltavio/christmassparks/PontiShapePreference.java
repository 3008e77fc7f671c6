/*
 * A checkbox preference for turning a shape on or off; setShapeOn returns the checked state after
 * setting it. Each time the view for the shapeMerryChristmas row is built, "Shapes selection" is
 * reported to the hosting Settings.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PontiShapePreference extends CheckBoxPreference {
	public PontiShapePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PontiShapePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isShapeOn(){
		return isChecked();
	}
	
	public boolean setShapeOn(boolean checked){
		setChecked(checked);
		return isChecked();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		if (getKey().equals(getContext().getString(R.string.shapeMerryChristmas))){
			((Settings)getContext()).trackScreen("Shapes selection", true);
		}

		return view;
	}
}
