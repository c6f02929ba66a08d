/*
 * Describes one picture by its path and a flag saying whether that path is a URL or a local file,
 * and lets it pass through an Android Parcel. The creator reads the path and then the flag, in the
 * order writeToParcel writes them.
 */
package com.tortelix.mcloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图片信息
 */
public class PicInfo implements Parcelable {
    /**
     * 路径形式 URL --> 0; 本地文件 --> 1
     */
    public static final int PIC_URL = 0, PIC_SDFILE = 1;
    /**
     * 图片路径
     */
    private String path;
    /**
     * 路径形式
     */
    private int urlOrFile;

    public String getPath() {
        return path;
    }

    /**
     * Callers compare this with PIC_URL or PIC_SDFILE, but setUrlOrFile accepts any int. A PicInfo
     * built with the no-argument constructor has 0 here, which reads as PIC_URL, and a null path.
     */
    public int getUrlOrFile() {
        return urlOrFile;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrlOrFile(int urlOrFile) {
        this.urlOrFile = urlOrFile;
    }

    /**
     * Reads the path string first and the int flag second. That order must stay the same as in
     * writeToParcel.
     */
    public static final Parcelable.Creator<PicInfo> CREATOR = new Parcelable.Creator<PicInfo>() {
        @Override
        public PicInfo createFromParcel(Parcel source) {
            PicInfo item = new PicInfo();
            item.path = source.readString();
            item.urlOrFile = source.readInt();
            return item;
        }

        @Override
        public PicInfo[] newArray(int size) {
            return new PicInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeInt(this.urlOrFile);
    }

    public PicInfo() {

    }

    /**
     * Sets both fields at once, for example new PicInfo(path, PicInfo.PIC_SDFILE) for a local
     * file.
     */
    public PicInfo(String path, int urlOrFile) {
	    this.path = path;
        this.urlOrFile = urlOrFile;
    }
}
