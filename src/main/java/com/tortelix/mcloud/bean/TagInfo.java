/*
 * Wraps a single tag string so that it can be put into a Parcel. CREATOR builds an instance with
 * the no-argument constructor and then fills Tag from one readString, matching the one writeString
 * in writeToParcel.
 */
package com.tortelix.mcloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 标签信息
 */
public class TagInfo implements Parcelable {

    private String Tag;

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }


    public TagInfo(String tag) {
        this.Tag = tag;
    }

    public static final Parcelable.Creator<TagInfo> CREATOR = new Parcelable.Creator<TagInfo>() {
        public TagInfo createFromParcel(Parcel source) {
            // Relies on the no-argument constructor. Removing it leaves only TagInfo(String), and
            // this line would no longer compile.
            TagInfo item = new TagInfo();
            item.Tag = source.readString();
            return item;
        }

        @Override
        public TagInfo[] newArray(int size) {
            return new TagInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Tag);
    }

    /**
     * Leaves Tag null until createFromParcel or setTag assigns it.
     */
    public TagInfo() {
    }
}
