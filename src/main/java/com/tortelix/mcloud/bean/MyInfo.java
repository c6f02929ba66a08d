/*
 * Holds the current user's own data, grouped by the section comments: profile, expiry notice,
 * share content, VIP purchase state and two links. Every accessor only reads or writes its field
 * with no checks. A value that was never set stays null for strings and 0 for ints.
 */
package com.tortelix.mcloud.bean;

/**
 * 用户信息(我的)
 */
public class MyInfo {
    private String NickName;
    private String PhoneNumber;
    private String Face;

    /**
     * An int flag paired with ExpiredDes. This class does not define which numbers mean expired.
     */
    private int IsExpired;
    private String ExpiredDes;


    private String ShareUrl;
    private String ShareTitle;
    private String ShareDes;
    private String SharePic;


    /**
     * VIP status as an int, with its end kept as an unparsed string. Date handling is therefore up
     * to callers.
     */
    private int UserVip;
    private String UserVipEnd;

    private String BuyDes;

    /**
     * Two generic link fields. The class gives them no further meaning.
     */
    private String Url1;
    private String Url2;

    /* 1------------用户基本资料--------------------- */
    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickname) {
        NickName = nickname;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phonenumber) {
        PhoneNumber = phonenumber;
    }


    public String getFace() {
        return Face;
    }

    public void setFace(String face) {
        Face = face;
    }

    /* 2------------是否过期提示--------------------- */
    public int getIsExpired() {
        return IsExpired;
    }

    public void setIsExpired(int isexpired) {
        IsExpired = isexpired;
    }

    public String getExpiredDes() {
        return ExpiredDes;
    }

    public void setExpiredDes(String expireddes) {
        ExpiredDes = expireddes;
    }

    /* 3-------------分享---------------------------- */
    public String getShareUrl() {
        return ShareUrl;
    }

    public void setShareUrl(String shareurl) {
        ShareUrl = shareurl;
    }


    public String getShareTitle() {
        return ShareTitle;
    }

    public void setShareTitle(String sharetitle) {
        ShareTitle = sharetitle;
    }


    public String getShareDes() {
        return ShareDes;
    }

    public void setShareDes(String sharedes) {
        ShareDes = sharedes;
    }


    public String getSharePic() {
        return SharePic;
    }

    public void setSharePic(String sharepic) {
        SharePic = sharepic;
    }

    /* 4-------------购买---------------------------- */
    public int getUserVip() {
        return UserVip;
    }

    public void setUserVip(int uservip) {
        UserVip = uservip;
    }


    public String getUserVipEnd() {
        return UserVipEnd;
    }

    public void setUserVipEnd(String uservipend) {
        UserVipEnd = uservipend;
    }


    public String getBuyDes() {
        return BuyDes;
    }

    public void setBuyDes(String buydes) {
        BuyDes = buydes;
    }

    /* 5-------------链接---------------------------- */
    public String getUrl1() {
        return Url1;
    }

    public void setUrl1(String url) {
        Url1 = url;
    }


    public String getUrl2() {
        return Url2;
    }

    public void setUrl2(String url) {
        Url2 = url;
    }
}
