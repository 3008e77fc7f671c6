/*
 * Lets the user save the current settings into a numbered profile slot, or load a slot back,
 * through a confirmation dialog shown when this preference is clicked. Saving reads the other
 * preferences of the same hierarchy in a fixed order and joins their values as 8-digit hex fields.
 * Loading walks the same fields in the same order and pushes each value back into its preference.
 * The mode attribute read at construction chooses between the two actions, and the slot number
 * comes from the preference's default or persisted integer value. Profile strings are stored and
 * fetched through the hosting Settings context, and each save is also sent as a Google Analytics
 * event.
 */
package com.beltavio.christmassparks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Appears as a row inflated from ponti_profile_layout and handles its own clicks. The context must
 * be a Settings instance, because the click handler casts it.
 */
public class PontiUserProfilePreference extends Preference implements Preference.OnPreferenceClickListener {


    /**
     * Image view of the most recently created row layout; it is set in onCreateView and released
     * by clearBackground.
     */
    private ImageView imageView;
    /**
     * profileNumber is the slot index passed to Settings when reading or writing a profile.
     * imageResource is the drawable from the image attribute, and -1 when it is absent, in which
     * case no background is set.
     */
    private int profileNumber = 0, imageResource = -1;
    /**
     * 0 selects loading and 1 selects saving; -1 (attribute missing) or any other value makes a
     * click show nothing.
     */
    private int mode = -1;

    /**
     * Shape keys in bit order: entry i is bit i of the shape mask, so inserting or reordering
     * entries changes which shape an already stored mask turns on. The 19 entries use bits 0 to
     * 18, well inside the 32 bits of the mask field.
     */
    private int[] shapeResIds = {
            R.string.shapeMerryChristmas, R.string.shapeCalendar, R.string.shapeSnowFlake1, R.string.shapeConeTree,
            R.string.shapeBall, R.string.shapeSnowFlake2, R.string.shapeFinialDrop, R.string.shapeSpiralTree,
            R.string.shapeSnowFlake3, R.string.shapeBells, R.string.shape4Stars, R.string.shapeAngel,
            R.string.shapeCountdown, R.string.shapeSpiralBall, R.string.shapeMerryChristmasScript, R.string.shapeGingerBread, R.string.shapeStar5,
            R.string.shapeTorusTree, R.string.shapeSantaClaus
    };


    /**
     * Both constructors read the custom attributes right after the base class has parsed the
     * standard ones.
     */
    public PontiUserProfilePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }


    public PontiUserProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }


    /**
     * Formats an int as exactly 8 lowercase hex digits, left-padded with zeros.
     * Integer.toHexString treats the value as unsigned, so negatives keep all 8 digits: 255 gives
     * "000000ff", and an opaque red 0xFFFF0000 (int -65536) gives "ffff0000". No int needs more
     * than 8 hex digits, so a field never outgrows its width.
     */
    private String toHex8(int i) {
        String part = Integer.toHexString(i);
        while (part.length() < 8)
            part = "0" + part;
        return part;
    }


    /**
     * Booleans are written as 1 or 0 padded to 8 digits, the form readBoolean expects.
     */
    private String boolToHex8(boolean b) {
        return b ? "00000001" : "00000000";
    }


    private void readAttributes(AttributeSet attrs) {
        // Both attributes live in the app's own res-auto namespace, and -1 comes back when an
        // attribute is absent.
        imageResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "image", -1);
        mode = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "mode", -1);
    }


    /**
     * Parses a string made by buildProfileString, or an older layout, and pushes each field into
     * its preference. Fields are read strictly by position, with no marker saying which setting a
     * field belongs to. So this read order must match the write order in buildProfileString
     * exactly, and a field added to one must be added to the other under a higher version. Each
     * key must resolve to a preference of the cast type, and the string must be long enough for
     * every field its version calls for, or substring throws.
     */
    protected void applyProfile(String profile) {
        // The first field is the format version, and it decides below which optional blocks are
        // present.
        int version = readHexInt(profile, 0);

        // Every field is 8 characters wide, and offset is the start of the next unread field.
        int offset = 8;
        // The shape mask is the second field, at offset 8.
        applyShapeMask(profile, offset);
        offset += 8;
        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeCol1))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeCol2))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.flashCol1))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.flashCol2))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.flashSize))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeFadeIn))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeDuration))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeFadeOut))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeTimeBetween))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeFlashingSpd))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapePiecesSize))).setValue(readHexInt(profile, offset));
        offset += 8;

        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowCol1))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowCol2))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowCount))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowSpeed))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowOscillationSpeed))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowOscillationSize))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowFlashingSpd))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowPiecesSize))).setValue(readHexInt(profile, offset));
        offset += 8;

        // The sun block exists only in versions above 0x10000 (65536). For older strings it is
        // skipped without advancing offset, so later fields are read from where it would have
        // started, and the sun preferences keep their current values.
        if (version > 65536) {
            ((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunEnable))).setChecked(readBoolean(profile, offset));
            offset += 8;
            ((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunLock))).setChecked(readBoolean(profile, offset));
            offset += 8;
            ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunInnerColor))).setColor(readHexInt(profile, offset));
            offset += 8;
            ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunOuterColor))).setColor(readHexInt(profile, offset));
            offset += 8;
            // Above 0x10005 (65541) the sun disc size sits between the outer colour and the rays
            // colour. At or below that version it is absent, and the rays colour follows the outer
            // colour directly.
            if (version > 65541) {
                ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunDiscSize))).setValue(readHexInt(profile, offset));
                offset += 8;
            }
            ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysColor))).setColor(readHexInt(profile, offset));
            offset += 8;
            ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysIntensity))).setValue(readHexInt(profile, offset));
            offset += 8;
            ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysLength))).setValue(readHexInt(profile, offset));
            offset += 8;
            ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysSpd))).setValue(readHexInt(profile, offset));
            offset += 8;
            ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunFilterColor))).setColor(readHexInt(profile, offset));
            offset += 8;
            ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunFilterSpeed))).setValue(readHexInt(profile, offset));
            offset += 8;
            // The sun motion fields, speed and range on both axes, follow the same 0x10005
            // threshold.
            if (version > 65541) {
                ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunSpeedX))).setValue(readHexInt(profile, offset));
                offset += 8;
                ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRangeX))).setValue(readHexInt(profile, offset));
                offset += 8;
                ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunSpeedY))).setValue(readHexInt(profile, offset));
                offset += 8;
                ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRangeY))).setValue(readHexInt(profile, offset));
                offset += 8;
            }
            ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunAngle))).setValue(readHexInt(profile, offset));
            offset += 8;
            // Azimuth is the last sun field, and it also needs a version above 0x10005.
            if (version > 65541) {
                ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunAzimuth))).setValue(readHexInt(profile, offset));
                offset += 8;
            }
        }

        // Booster and ground fields are present only in versions above 0x10006 (65542). The
        // version that buildProfileString writes, 0x20000 (131072), passes every threshold, so
        // strings it makes always carry all optional blocks.
        if (version > 65542) {
            ((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.boosterMode))).setChecked(readBoolean(profile, offset));
            offset += 8;
            ((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.ground))).setChecked(readBoolean(profile, offset));
            offset += 8;
            ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.groundColor))).setColor(readHexInt(profile, offset));
            offset += 8;
            ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.groundTransparency))).setValue(readHexInt(profile, offset));
            offset += 8;
        }

        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.worldColor1))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.worldColor2))).setColor(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.worldColorSpd))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxMin))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxMax))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxSpeed))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotSpeedX))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotRangeX))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotSpeedY))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotRangeY))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.initAngleX))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.initAngleY))).setValue(readHexInt(profile, offset));
        offset += 8;

        ((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.sensorsOn))).setChecked(readBoolean(profile, offset));
        offset += 8;
        ((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sensorRange))).setValue(readHexInt(profile, offset));
        offset += 8;
        ((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.flingOn))).setChecked(readBoolean(profile, offset));
    }


    /**
     * Parses the 8 characters as a decimal integer and treats only the value 1 as true, so
     * "00000001" from boolToHex8 gives true and "00000000" gives false.
     */
    private boolean readBoolean(String profile, int offset) {
        return (Integer.parseInt(profile.substring(offset, offset + 8)) == 1);
    }


    /**
     * Parses 8 hex digits as a long and narrows the result to int, which brings back negative
     * values. For example, "ff000000" parses to 4278190080, beyond what Integer.parseInt accepts,
     * and narrows to -16777216, the same int that toHex8 started from.
     */
    private int readHexInt(String profile, int offset) {
        return (int)(Long.parseLong(profile.substring(offset, offset + 8), 16));
    }


    /**
     * Writes every setting in the order applyProfile reads them, always with all optional blocks
     * present. A full string holds 57 fields, that is 456 characters. Each value comes from a
     * preference looked up by key, so every key must exist in the hierarchy with the cast type.
     */
    private String buildProfileString() {
        // Format version 0x00020000, followed by the shape mask and the settings, 8 hex digits each
        String profile = "00020000" + computeShapeMask();
        // Shape block: four colours, then seven slider values.
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeCol1))).getColor());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeCol2))).getColor());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.flashCol1))).getColor());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.flashCol2))).getColor());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.flashSize))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeFadeIn))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeDuration))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeFadeOut))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeTimeBetween))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapeFlashingSpd))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.shapePiecesSize))).getValue());

        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowCol1))).getColor());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowCol2))).getColor());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowCount))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowSpeed))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowOscillationSpeed))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowOscillationSize))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowFlashingSpd))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.snowPiecesSize))).getValue());

        // Sun block, including disc size, motion and azimuth, which applyProfile reads only for
        // versions above 0x10005.
        profile += boolToHex8(((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunEnable))).isChecked());
        profile += boolToHex8(((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunLock))).isChecked());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunInnerColor))).getColor());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunOuterColor))).getColor());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunDiscSize))).getValue());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysColor))).getColor());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysIntensity))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysLength))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRaysSpd))).getValue());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunFilterColor))).getColor());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunFilterSpeed))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunSpeedX))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRangeX))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunSpeedY))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunRangeY))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunAngle))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sunAzimuth))).getValue());

        // Booster and ground block, which applyProfile reads back only for versions above 0x10006.
        profile += boolToHex8(((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.boosterMode))).isChecked());
        profile += boolToHex8(((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.ground))).isChecked());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.groundColor))).getColor());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.groundTransparency))).getValue());

        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.worldColor1))).getColor());
        profile += toHex8(((PontiPickColorPreference) findPreferenceInHierarchy(getContext().getString(R.string.worldColor2))).getColor());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.worldColorSpd))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxMin))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxMax))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.parallaxSpeed))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotSpeedX))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotRangeX))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotSpeedY))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.rotRangeY))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.initAngleX))).getValue());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.initAngleY))).getValue());

        // Switch states use boolToHex8, matching the readBoolean calls at the same positions in
        // applyProfile.
        profile += boolToHex8(((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.sensorsOn))).isChecked());
        profile += toHex8(((PontiSeekBarPreference) findPreferenceInHierarchy(getContext().getString(R.string.sensorRange))).getValue());
        profile += boolToHex8(((PontiSwitchPreference) findPreferenceInHierarchy(getContext().getString(R.string.flingOn))).isChecked());

        return profile;
    }


    // Bit i of the mask switches the shape shapeResIds[i] on or off
    private int applyShapeMask(String profile, int offset) {
        // Reads the mask field and turns each shape preference that is found on or off by its bit.
        // Shapes whose key is not found in the hierarchy are left untouched.
        int shapeMask = readHexInt(profile, offset);

        PontiShapePreference shapePref;
        for (int i = 0; i < shapeResIds.length; ++i) {
            shapePref = (PontiShapePreference) findPreferenceInHierarchy(getContext().getString(shapeResIds[i]));
            if (shapePref != null) {
                // Math.pow(2, i) cast to int is the single bit 1 << i for i below 31. For example,
                // mask 5 (binary 101) turns shapes 0 and 2 on and every other found shape off.
                if ((shapeMask & (int)(Math.pow(2.0, i))) != 0)
                    shapePref.setShapeOn(true);
                else
                    shapePref.setShapeOn(false);
            }
        }
        return shapeMask;
    }


    /**
     * Builds the mask from the shapes that are on, adding 2^i for shape i, and formats it with
     * toHex8. Shapes absent from the hierarchy count as off. For example, if only shapes 1 and 3
     * are on, the mask is 2 + 8 = 10, written "0000000a". Each bit is added at most once, so the
     * sum equals a bitwise OR.
     */
    private String computeShapeMask() {
        int shapeMask = 0;

        PontiShapePreference shapePref;
        for (int i = 0; i < shapeResIds.length; ++i) {
            shapePref = (PontiShapePreference) findPreferenceInHierarchy(getContext().getString(shapeResIds[i]));
            if (shapePref != null && shapePref.isShapeOn()) {
                shapeMask += (int)(Math.pow(2.0, i));
            }
        }
        return toHex8(shapeMask);
    }


    /**
     * Removes the background drawable from the image and drops the reference, so this preference
     * no longer refers to that view. onCreateView sets the image again on the next layout it
     * builds.
     */
    public void clearBackground() {
        if (imageView != null) {
            imageView.setBackgroundResource(0);
            imageView = null;
        }
    }


    /**
     * Always passes a null convertView, so no old row is reused and onCreateView builds a fresh
     * layout each time. This keeps imageView pointing at the newest row.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
        return super.getView(null, parent);
    }


    @Override
    public void onBindView(View view) {
        super.onBindView(view);
    }


    /**
     * The base row is created and discarded. The row returned is the custom layout, and its
     * imageButton view is stored for clearBackground.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ponti_profile_layout, parent, false);
        imageView = layout.findViewById(R.id.imageButton);

        // Looks up the preference stored under this key in the hierarchy and makes this object its
        // click listener, so clicks reach onPreferenceClick.
        findPreferenceInHierarchy(getKey()).setOnPreferenceClickListener(this);
        // Without an image attribute, the button keeps whatever background the layout gives it.
        if (imageResource != -1) {
            imageView.setBackgroundResource(imageResource);
        }
        return layout;
    }


    /**
     * The default value from XML is the profile slot number; it is 0 when the attribute holds no
     * integer.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        profileNumber = a.getInt(index, 0);
        return profileNumber;
    }


    /**
     * Shows a confirmation dialog whose positive button loads or saves according to mode. Nothing
     * changes until that button is pressed, and the negative button only closes the dialog.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast gives access to the window manager, the dialog field, profile storage and the
        // analytics tracker.
        final Settings settings = (Settings) getContext();

        Display display = settings.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Padding scales from a 1080x1920 reference. That screen gets 10 by 48 pixels, while
        // 720x1280 gets 10*720/1080 = 6 (integer division of 6.67) by 48*1280/1920 = 32.
        final int dialogTxtPadX = (10 * size.x / 1080);
        final int dialogTxtPadY = (48 * size.y / 1920);

        TextView alertTextView = new TextView(getContext());
        alertTextView.setText(R.string.profAreYouSure);
        alertTextView.setGravity(Gravity.CENTER);
        alertTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        alertTextView.setPadding(dialogTxtPadX, dialogTxtPadY, dialogTxtPadX, dialogTxtPadY);
        alertTextView.setTextColor(Color.WHITE);

        switch (mode) {
            case 0: /* Load mode */
                // The dialog is stored on Settings, so the activity holds a reference to the
                // dialog now shown.
                settings.extraDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.userProfLoading))
                        .setView(alertTextView)
                        .setPositiveButton(R.string.profPositive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The slot is read when the button is pressed, not when the dialog
                                // opens, so the string stored for profileNumber at that moment is
                                // used.
                                String profile = ((Settings) getContext()).getUserProfile(profileNumber);
                                // A missing or empty slot leaves every setting as it is and only
                                // reports that the profile is empty.
                                if (profile != null && profile.length() > 0) {
                                    applyProfile(profile);
                                    Toast.makeText(getContext(), getContext().getString(R.string.userProf) + " " + profileNumber + " "
                                            + getContext().getString(R.string.profLoaded2), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(getContext(), getContext().getString(R.string.userProf) + " " + profileNumber + " "
                                            + getContext().getString(R.string.isEmpty), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.profNegative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                break;

            case 1: /* Save mode */
                settings.extraDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.userProfSaving))
                        .setView(alertTextView)
                        .setPositiveButton(R.string.profPositive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Settings settings = (Settings) getContext();
                                // The string is built from the values at the moment of
                                // confirmation, not when the dialog opened.
                                String profile = buildProfileString();

                                Tracker t = settings.analyticsTracker;
                                HitBuilders.EventBuilder hitEvent = new HitBuilders.EventBuilder()
                                        .setCategory("ChristmasSparks profile").setAction("User Profile '" + profileNumber + "' saved");
                                // The whole profile string becomes the event label, and the slot
                                // number goes in the action text.
                                hitEvent.setLabel(profile);
                                t.send(hitEvent.build());

                                // Hands the string to Settings under this slot number, after the
                                // analytics event has been sent.
                                settings.setUserProfile(profileNumber, profile);
                                Toast.makeText(getContext(), getContext().getString(R.string.userProf) + " " + profileNumber + " "
                                        + getContext().getString(R.string.profSaved), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.profNegative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .show();
                break;

            // Modes other than 0 and 1 open no dialog, but the click still counts as handled.
            default:/* Unknown mode, do nothing */

        }
        return true;
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state of exactly the ProfileSavedState class is unpacked. Null or any other state,
        // such as the plain base state returned while persistent, goes straight to the base class.
        if (state == null || !state.getClass().equals(ProfileSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        ProfileSavedState myState = (ProfileSavedState) state;
        // The wrapped base state goes to the base class first, and then the slot number is taken
        // from the wrapper.
        super.onRestoreInstanceState(myState.getSuperState());
        profileNumber = myState.profileNumber;
    }


    /**
     * Wraps the base state with the slot number only when the preference is not persistent.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // No need to save instance state since it's persistent
        if (isPersistent()) {
            return superState;
        }
        final ProfileSavedState myState = new ProfileSavedState(superState);
        myState.profileNumber = profileNumber;
        return myState;
    }


    /**
     * On restore, the persisted slot number is used, with the current profileNumber (set by
     * onGetDefaultValue) as the fallback when nothing is stored. Otherwise the default value
     * becomes the slot number and is written to storage at once.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            profileNumber = getPersistedInt(profileNumber);
        } else {
            profileNumber = (Integer) defaultValue;
            persistInt(profileNumber);
        }
    }


    /**
     * Parcelable wrapper that carries the slot number alongside the base preference state.
     */
    private static class ProfileSavedState extends BaseSavedState
    {
        int profileNumber;

        /**
         * Reads fields in the order writeToParcel writes them: base state first, then the int.
         */
        public ProfileSavedState(Parcel source)
        {
            super(source);
            profileNumber = source.readInt();
        }

        /**
         * Used when saving; the caller fills in profileNumber.
         */
        public ProfileSavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(profileNumber);
        }

        /**
         * Parcelable needs this static CREATOR so the system can rebuild the state from a parcel.
         */
        public static final Creator<ProfileSavedState> CREATOR =
                new Creator<ProfileSavedState>()
                {
                    public ProfileSavedState createFromParcel(Parcel in)
                    {
                        return new ProfileSavedState(in);
                    }

                    public ProfileSavedState[] newArray(int size)
                    {
                        return new ProfileSavedState[size];
                    }
                };
    }
}
