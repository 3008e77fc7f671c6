/*
 * Stores the id of the checked button in one of two radio-group layouts, chosen by the "radiotype"
 * attribute. Type 2 uses the calendar layout and type 4 the quick-access layout. onSetInitialValue
 * turns a default index into a button id via calendarIds or qaccessIds. onCreateView inflates the
 * matching layout, checks the stored id and listens, so each change the user makes is persisted at
 * once. Any other type inflates nothing, onCreateView returns null, and the default is stored as
 * given.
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class PontiRadioGroupPreference extends Preference implements RadioGroup.OnCheckedChangeListener {
    private int checkedId = 0;
    private int radioType = 1;
    private RadioGroup radioGroup;
    /**
     * Array order maps default index to button: with type 4, default 1 stores R.id.doubleTap and 0
     * stores R.id.swipeUp.
     */
    private int [] qaccessIds = {R.id.swipeUp, R.id.doubleTap};
    private int [] calendarIds = {R.id.julianCalendar, R.id.gregorianCalendar};

    public PontiRadioGroupPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    public PontiRadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        radioType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "radiotype", 1);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both the field and the stored value follow every change, so no separate commit step
        // exists.
        this.checkedId = checkedId;
        persistInt(this.checkedId);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The super view is built but not used; the returned view is the layout inflated below.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = null;

        switch(radioType) {
            case 2:
                layout = (RelativeLayout)inflater.inflate(R.layout.ponti_calendar_radiogroup_layout, parent, false);
                break;
            case 4:
                layout = (RelativeLayout)inflater.inflate(R.layout.ponti_qaccess_radiogroup_layout, parent, false);
                break;
        }

        if (layout != null) {
            radioGroup = layout.findViewById(R.id.radiogroup);
            // The listener is set before check, so check may call onCheckedChanged and persist the
            // same id again.
            radioGroup.setOnCheckedChangeListener(this);
            radioGroup.check(checkedId);
        }

        return layout;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default attribute is an array index here, not a button id; a missing attribute gives
        // 0.
        checkedId = a.getInt(index, 0);
        return checkedId;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(RadioGroupSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        RadioGroupSavedState myState = (RadioGroupSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        checkedId = myState.checkedId;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // A persistent preference reloads checkedId from storage, so only the super state is
        // returned.
        if (isPersistent()) {
            return superState;
        }

        RadioGroupSavedState myState = new RadioGroupSavedState(superState);
        myState.checkedId = checkedId;
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // The stored value is already a button id, so no mapping is applied.
            checkedId = getPersistedInt(checkedId);
        } else {
            switch (radioType){
                case 2:
                    // defaultValue must be 0 or 1 for the two-entry arrays.
                    checkedId = calendarIds[(int)defaultValue];
                    break;
                case 4:
                    checkedId = qaccessIds[(int)defaultValue];
                    break;
                default:
                    // Other types store the default unchanged, taken as a button id.
                    checkedId = (int)defaultValue;
            }

            persistInt(checkedId);
        }
    }

    /**
     * Carries checkedId through instance state for a non-persistent preference; the int is written
     * after the super state and read back in the same order.
     */
    private static class RadioGroupSavedState extends BaseSavedState {
        int checkedId;

        public RadioGroupSavedState(Parcel source) {
            super(source);
            checkedId = source.readInt();
        }

        public RadioGroupSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(checkedId);
        }

        public static final Creator<RadioGroupSavedState> CREATOR = new Creator<RadioGroupSavedState>() {
            @Override
            public RadioGroupSavedState createFromParcel(Parcel source) {
                return new RadioGroupSavedState(source);
            }

            @Override
            public RadioGroupSavedState[] newArray(int size) {
                return new RadioGroupSavedState[size];
            }
        };
    }
}
