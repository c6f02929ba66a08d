/*
 * Holds extra purchase-screen data for VIP buying: four description strings, a default id and an
 * IsSVIP value. A plain bean with no logic; unset strings stay null and ints stay 0.
 */
package com.tortelix.mcloud.bean;

/**
 * 会员信息(购买)
 */
public class VipBuyExtInfo {
    private String Des1;
    private String Des2;
    private String Des3;
    private String Des4;
    private int DefaultID;
    /**
     * Kept as an int rather than a boolean. This class does not say which values count as true.
     */
    private int IsSVIP;

    public String getDes1() {
        return Des1;
    }

    public void setDes1(String des1) {
        Des1 = des1;
    }

    public String getDes2() {
        return Des2;
    }

    public void setDes2(String des2) {
        Des2 = des2;
    }

    public String getDes3() {
        return Des3;
    }

    public void setDes3(String des3) {
        Des3 = des3;
    }

    public String getDes4() {
        return Des4;
    }

    public void setDes4(String des4) {
        Des4 = des4;
    }

    public int getDefaultID() {
        return DefaultID;
    }

    public void setDefaultID(int defaultID) {
        DefaultID = defaultID;
    }

    public int getIsSVIP() {
        return IsSVIP;
    }

    public void setIsSVIP(int isSVIP) {
        IsSVIP = isSVIP;
    }
}
