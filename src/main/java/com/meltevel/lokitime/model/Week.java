package com.meltevel.lokitime.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ISO week of a year, as the roster calls answer it; parcelable so that a list of them rides
 * on the roster broadcasts.
 */
public class Week implements Parcelable {
    public int year;
    public int week;

    public Week() {
    }

    protected Week(Parcel in) {
        year = in.readInt();
        week = in.readInt();
    }

    public static final Creator<Week> CREATOR = new Creator<Week>() {
        @Override
        public Week createFromParcel(Parcel in) {
            return new Week(in);
        }

        @Override
        public Week[] newArray(int size) {
            return new Week[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(year);
        dest.writeInt(week);
    }
}
