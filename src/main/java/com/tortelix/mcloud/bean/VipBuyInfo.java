/*
 * Holds one VIP plan's purchase data: price, sale text, storage amounts, duration, end date,
 * titles and summary. Every field, numeric ones included, is a String, so no parsing or arithmetic
 * happens here. Callers that compare prices or add days must convert the text themselves.
 */
package com.tortelix.mcloud.bean;

/**
 * 会员信息(购买)
 */
public class VipBuyInfo {
    /**
     * Kept as text. A value such as "30" has to be parsed before it can be used in a sum.
     */
    private String Amount;
    /**
     * The storage fields are strings with no unit attached in this class.
     */
    private String BuyStorage;
    private String NowStorage;
    private String Storage;
    private String Days;
    private String UserVipEnd;
    private String VipID;
    /**
     * The price stays as text, so callers keep whatever decimal format they receive.
     */
    private String VipPrice;
    private String VipSale;
    private String VipSummary;
    private String VipTitle;
    private String VipVision;

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getBuyStorage() {
        return BuyStorage;
    }

    public void setBuyStorage(String buyStorage) {
        BuyStorage = buyStorage;
    }

    public String getDays() {
        return Days;
    }

    public void setDays(String days) {
        Days = days;
    }

    public String getNowStorage() {
        return NowStorage;
    }

    public void setNowStorage(String nowStorage) {
        NowStorage = nowStorage;
    }

    public String getStorage() {
        return Storage;
    }

    public void setStorage(String storage) {
        Storage = storage;
    }

    public String getUserVipEnd() {
        return UserVipEnd;
    }

    public void setUserVipEnd(String userVipEnd) {
        UserVipEnd = userVipEnd;
    }

    public String getVipID() {
        return VipID;
    }

    public void setVipID(String vipID) {
        VipID = vipID;
    }

    public String getVipPrice() {
        return VipPrice;
    }

    public void setVipPrice(String vipPrice) {
        VipPrice = vipPrice;
    }

    public String getVipSale() {
        return VipSale;
    }

    /**
     * Stores the sale text exactly as passed in.
     */
    public void setVipSale(String vipSales) {
        VipSale = vipSales;
    }

    public String getVipTitle() {
        return VipTitle;
    }

    public void setVipTitle(String vipTitle) {
        VipTitle = vipTitle;
    }

    public String getVipSummary() {
        return VipSummary;
    }

    public void setVipSummary(String vipSummary) {
        VipSummary = vipSummary;
    }

    public String getVipVision() {
        return VipVision;
    }

    public void setVipVision(String vipVision) {
        VipVision = vipVision;
    }
}
