/*
 * Carries one message-board entry with its author, posting time and reply, as a plain bean filled
 * through setters. It has no parcel support, so it cannot be put into an Intent or Bundle the way
 * the Parcelable beans can.
 */
package com.tortelix.mcloud.bean;

/**
 * 留言板
 */
public class MsgBoardInfo {

    private int ClientID;
    private String ClientName;
    private String Content;
    /**
     * The posting time is kept as text. Nothing here parses or checks its format.
     */
    private String PostTime;
    private int RecID;
    /**
     * The reply colour is stored as a raw string. Any parsing into a colour value happens outside
     * this class.
     */
    private String ReplyColor;
    private String ReplyContent;

    public int getClientID() {
        return ClientID;
    }

    public String getClientName() {
        return ClientName;
    }

    public String getContent() {
        return Content;
    }

    public String getPostTime() {
        return PostTime;
    }

    public int getRecID() {
        return RecID;
    }

    public String getReplyColor() {
        return ReplyColor;
    }

    public String getReplyContent() {
        return ReplyContent;
    }

    public void setClientID(int cliId) {
        ClientID = cliId;
    }

    public void setClientName(String cliName) {
        ClientName = cliName;
    }

    public void setContent(String content) {
        Content = content;
    }

    public void setPostTime(String postTime) {
        PostTime = postTime;
    }

    public void setRecID(int recId) {
        RecID = recId;
    }

    public void setReplyColor(String replycolor) {
        ReplyColor = replycolor;
    }

    public void setReplyContent(String replyContent) {
        ReplyContent = replyContent;
    }
}
