/*
 * Holds a user's basic account data, including ID, avatar, nickname, phone, a secret string, an
 * action id and a Safe value. Each accessor only reads or writes its field, with no validation or
 * conversion.
 */
package com.tortelix.mcloud.bean;

/**
 * 用户基本信息
 */
public class UserInfo {
    /**
     * Has no Javadoc. Only the getter and setter here use it.
     */
    private int ActionId;
    private String UserSecret;
    /**
     * 用户ID
     */
    private int UserID;
    /**
     * 用户头像
     */
    private String Face;
    /**
     * 用户昵称
     */
    private String NickName;
    /**
     * 用户号码
     */
    private String Phone;
    /**
     * An int with no range defined in this class. The setter stores any value.
     */
    private int Safe;


    public int getActionId() {
        return ActionId;
    }

    public String getFace() {
        return Face;
    }

    public String getNickName() {
        return NickName;
    }

    public String getPhone() {
        return Phone;
    }

    public int getSafe() {
        return Safe;
    }

    public int getUserID() {
        return UserID;
    }

    public String getUserSecret() {
        return UserSecret;
    }

    public void setActionId(int actionId) {
        ActionId = actionId;
    }

    public void setFace(String face) {
        Face = face;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setSafe(int safe) {
        Safe = safe;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public void setUserSecret(String userSecret) {
        UserSecret = userSecret;
    }

}
