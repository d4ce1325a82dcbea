/*
 * Parcelable wrapper of one boolean, used as the extra of WatchConnectionManager's services-ready
 * broadcast.
 */
package com.dortetec.swaw.util;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonParcel implements Parcelable {

    private final boolean flag;

    public CommonParcel(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag travels as an int, 1 for true and 0 for false.
        dest.writeInt(flag ? 1 : 0);
    }

    public static final Creator<CommonParcel> CREATOR = new Creator<CommonParcel>() {
        @Override
        public CommonParcel createFromParcel(Parcel in) {
            // Only 1 reads back as true; any other int gives false.
            return new CommonParcel(in.readInt() == 1);
        }

        @Override
        public CommonParcel[] newArray(int size) {
            return new CommonParcel[size];
        }
    };
}
