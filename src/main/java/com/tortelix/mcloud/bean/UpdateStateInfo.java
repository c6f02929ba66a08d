/*
 * Holds upload parameters: two int settings, a token and the upload URL. It is a plain bean with
 * no logic. The ints default to 0 and the strings to null when the setters are not called.
 */
package com.tortelix.mcloud.bean;

/**
 * 上传参数信息
 */
public class UpdateStateInfo {
    /**
     * The two int settings are stored as given, with no range check here.
     */
    private int PicPress;
    private int PicSize;
    private String UpToken;
    /**
     * 上传路径
     */
    private String UpUrl;

    public int getPicPress() {
        return PicPress;
    }

    public int getPicSize() {
        return PicSize;
    }

    public String getUpToken() {
        return UpToken;
    }

    public String getUpUrl() {
        return UpUrl;
    }

    public void setPicPress(int picPress) {
        PicPress = picPress;
    }

    public void setPicSize(int picSize) {
        PicSize = picSize;
    }

    public void setUpToken(String upToken) {
        UpToken = upToken;
    }

    public void setUpUrl(String upUrl) {
        UpUrl = upUrl;
    }

}
