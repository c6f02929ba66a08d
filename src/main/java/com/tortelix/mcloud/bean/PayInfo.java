/*
 * Carries the parameters a payment needs: Alipay partner, seller and key fields, the order number
 * and price, WeChat Pay merchant fields, and MoneyToken. It is a plain holder with no logic.
 * Setters store values as given, and unset fields stay null.
 */
package com.tortelix.mcloud.bean;

/**
 * 支付所需参数
 */
public class PayInfo {
    /* -------------------支付宝---------------------- */
    /**
     * 支付宝partner
     */
    private String Partner;
    /**
     * 支付宝seller
     */
    private String Seller;
    /**
     * 支付宝商户密钥
     */
    private String PrivateKey;
    /**
     * 订单号
     */
    private String OrderID;
    /**
     * 支付价格
     */
    private String Price;

    /* -------------------微信----------------------- */
    /**
     * 微信商户号
     */
    private String WXPartner;
    /**
     * 微信商户号密钥
     */
    private String WXKey;
    /**
     * Has no Javadoc of its own. Only the getter and setter use it here.
     */
    private String MoneyToken;


    public String getMoneyToken() {
        return MoneyToken;
    }

    public String getOrderID() {
        return OrderID;
    }

    public String getPartner() {
        return Partner;
    }

    /**
     * Price is text, not a number, so its exact format goes to callers unchanged and nothing here
     * rounds it.
     */
    public String getPrice() {
        return Price;
    }

    public String getPrivateKey() {
        return PrivateKey;
    }

    public String getSeller() {
        return Seller;
    }

    public String getWXKey() {
        return WXKey;
    }

    public String getWXPartner() {
        return WXPartner;
    }

    public void setMoneyToken(String moneyToken) {
        MoneyToken = moneyToken;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public void setPartner(String partner) {
        Partner = partner;
    }

    /**
     * Stores the price string as given, with no numeric check. An empty or non-numeric value is
     * accepted.
     */
    public void setPrice(String price) {
        Price = price;
    }

    public void setPrivateKey(String privateKey) {
        PrivateKey = privateKey;
    }

    public void setSeller(String seller) {
        Seller = seller;
    }

    public void setWXKey(String wXKey) {
        WXKey = wXKey;
    }

    public void setWXPartner(String wXPartner) {
        WXPartner = wXPartner;
    }

}
