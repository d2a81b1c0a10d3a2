/*
 * Describes how something repeats: the repeat kind, which days count, and an every count. It
 * converts to and from an Android Parcel and an XML node, storing both enums as ordinals and every
 * as an int. The Parcel form depends on writeToParcel and readFromParcel keeping the same order,
 * and the XML form sits in a single repeat child element. copy gives a separate interval holding
 * the same three values.
 */
package com.torveno.mymemory.todos;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveno.util.log.Logger;
import com.torveno.util.xml.XMLNode;

public class RepeatInterval implements Parcelable {
    /**
     * Which days a repeat applies to; unknown ordinals map to EVERY_DAY.
     */
    public enum DAY_TYPE {
        EVERY_DAY,
        MON_FRI,
        WEEKENDS;

        public static DAY_TYPE getDayType(int dayType) {
            for (DAY_TYPE type : DAY_TYPE.values()) {
                if (dayType == type.ordinal()) {
                    return type;
                }
            }
            return EVERY_DAY;
        }
    }
    /**
     * Count of repeat units; it starts at 0 and this class puts no range check on it.
     */
    protected int every;
    protected REPEAT repeatType = REPEAT.NEVER;
    protected DAY_TYPE dayType = DAY_TYPE.EVERY_DAY;

    public int getEvery() {
        return every;
    }

    public void setEvery(int every) {
        this.every = every;
    }

    public REPEAT getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(REPEAT repeatType) {
        this.repeatType = repeatType;
    }

    public DAY_TYPE getDayType() {
        return dayType;
    }

    public void setDayType(DAY_TYPE dayType) {
        this.dayType = dayType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read these three ints in exactly this order, since a Parcel carries
        // no field names.
        dest.writeInt(repeatType.ordinal());
        dest.writeInt(dayType.ordinal());
        dest.writeInt(every);
    }

    public void readFromParcel(Parcel parcel) {
        repeatType = REPEAT.getRepeatType(parcel.readInt());
        dayType = DAY_TYPE.getDayType(parcel.readInt());
        every = parcel.readInt();
    }

    public RepeatInterval copy() {
        RepeatInterval interval = new RepeatInterval();
        interval.repeatType = repeatType;
        interval.dayType = dayType;
        interval.every = every;

        return interval;
    }

    public void writeXML(XMLNode parent) {
        XMLNode repeatNode = new XMLNode("repeat");
        repeatNode.addAttribute("repeatType", String.valueOf(repeatType.ordinal()));
        repeatNode.addAttribute("dayType", String.valueOf(dayType.ordinal()));
        repeatNode.addAttribute("every", String.valueOf(every));
        parent.addChildNode(repeatNode);
    }

    /**
     * Each attribute is read only when present and non-empty, so missing ones keep their current
     * values. A non-numeric value stops parsing there: earlier attributes are already set, later
     * ones keep their old values, and the error is logged, not thrown.
     */
    public void readXML(XMLNode parent) {
        XMLNode repeatNode = parent.getFirstChildNode("repeat");
        if(repeatNode != null) {
            try {
                String value = repeatNode.getAttributeValue("repeatType");
                if(value != null && value.length() > 0) {
                    repeatType = REPEAT.getRepeatType(Integer.parseInt(value));
                }
                value = repeatNode.getAttributeValue("dayType");
                if(value != null && value.length() > 0) {
                    dayType = DAY_TYPE.getDayType(Integer.parseInt(value));
                }
                value = repeatNode.getAttributeValue("every");
                if(value != null && value.length() > 0) {
                    every = Integer.parseInt(value);
                }
            } catch (NumberFormatException e) {
                Logger.error("Problems reading xml file. Expected integer", e);
            }
        }
    }

    public static final Parcelable.Creator<RepeatInterval> CREATOR = new Parcelable.Creator<RepeatInterval>() {
        @Override
        public RepeatInterval createFromParcel(Parcel in) {
            // Starts from a default interval and overwrites all three fields in the same order as
            // writeToParcel.
            RepeatInterval interval = new RepeatInterval();
            interval.readFromParcel(in);
            return interval;
        }

        @Override
        public RepeatInterval[] newArray(int size) {
            return new RepeatInterval[size];
        }
    };
}
