/*
 * Holds one medical record as a mutable bean that Android can pass between components through a
 * Parcel. writeToParcel and CREATOR.createFromParcel move the fields in one fixed order and with
 * matching types, so the two must change together. The picture list Pics goes last, as a length
 * followed by the array only when that length is above zero. setPics runs each picture name
 * through SignUtils.shortenFileName before storing it. The parcel reader assigns Pics directly, so
 * a restored array is not passed through that call again.
 */
package com.tortelix.mcloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortelix.mcloud.util.SignUtils;

/**
 * 病历信息
 */
public class MedicalRecordInfo implements Parcelable {
    private String Date;
    private String Diagnose;
    private String Hospital;

    private int MemberID;
    private String MemberName;
    private String Name;
    private String NameID;

    private String PicDes;
    /**
     * May be null. After a parcel round trip an empty array also comes back as null, because a
     * length of 0 skips the array read.
     */
    private String[] Pics;
    private String Remark;

    private String Summary;
    private String Tag1;
    private String Tag2;
    private String Tag3;
    private String TagDes;
    private String Time;
    private String Title;
    private int TopicID;
    private String Value;

    public String getDate() {
        return Date;
    }

    public String getDiagnose() {
        return Diagnose;
    }

    public String getHospital() {
        return Hospital;
    }

    public int getMemberID() {
        return MemberID;
    }

    public String getMemberName() {
        return MemberName;
    }

    public String getName() {
        return Name;
    }

    public String getNameID() {
        return NameID;
    }

    public String getPicDes() {
        return PicDes;
    }

    public String[] getPics() {
        return Pics;
    }

    public String getRemark() {
        return Remark;
    }

    public String getSummary() {
        return Summary;
    }

    public String getTag1() {
        return Tag1;
    }

    public String getTag2() {
        return Tag2;
    }

    public String getTag3() {
        return Tag3;
    }

    public String getTagDes() {
        return TagDes;
    }

    public String getTime() {
        return Time;
    }

    public String getTitle() {
        return Title;
    }

    public int getTopicID() {
        return TopicID;
    }

    public String getValue() {
        return Value;
    }

    public void setDate(String date) {
        Date = date;
    }

    public void setDiagnose(String diagnose) {
        Diagnose = diagnose;
    }

    public void setHospital(String hospital) {
        Hospital = hospital;
    }

    public void setMemberID(int memberID) {
        MemberID = memberID;
    }

    public void setMemberName(String memberName) {
        MemberName = memberName;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setNameID(String nameID) {
        NameID = nameID;
    }

    public void setPicDes(String picDes) {
        PicDes = picDes;
    }

    /**
     * Rewrites the caller's array in place and then keeps that same array, so the caller sees the
     * shortened names too. A null argument is stored as null with no loop.
     */
    public void setPics(String[] pics) {
        if (null != pics) {
            for (int i = 0; i < pics.length; i++) {
                pics[i] = SignUtils.shortenFileName(pics[i]);
            }
        }
        Pics = pics;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    public void setTag1(String tag1) {
        Tag1 = tag1;
    }

    public void setTag2(String tag2) {
        Tag2 = tag2;
    }

    public void setTag3(String tag3) {
        Tag3 = tag3;
    }

    public void setTagDes(String tagDes) {
        TagDes = tagDes;
    }

    public void setTime(String time) {
        Time = time;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setTopicID(int topicID) {
        TopicID = topicID;
    }

    public void setValue(String value) {
        Value = value;
    }

    /**
     * Each read must line up with the write at the same position in writeToParcel. Swapping two
     * readString calls would silently put one field's text into another field. A mismatched
     * int/string pair would misalign every field after it.
     */
    public static final Parcelable.Creator<MedicalRecordInfo> CREATOR = new Parcelable.Creator<MedicalRecordInfo>() {
        public MedicalRecordInfo createFromParcel(Parcel source) {
            MedicalRecordInfo item = new MedicalRecordInfo();
            // Read order: TopicID, then eight strings from Time to PicDes, then MemberID, then
            // eleven more strings from MemberName to Remark, then the picture count and array.
            item.TopicID = source.readInt();
            item.Time = source.readString();
            item.Hospital = source.readString();
            item.Summary = source.readString();
            item.Title = source.readString();
            item.Name = source.readString();
            item.Value = source.readString();
            item.Date = source.readString();
            item.PicDes = source.readString();

            item.MemberID = source.readInt();
            item.MemberName = source.readString();
            item.NameID = source.readString();

            item.TagDes = source.readString();
            item.Tag1 = source.readString();
            item.Tag2 = source.readString();
            item.Tag3 = source.readString();

            item.Diagnose = source.readString();
            item.Remark = source.readString();

            // The array is sized from the separate length prefix before readStringArray fills it,
            // because readStringArray needs an array whose length equals the count that
            // writeStringArray recorded. For example, a prefix of 3 gives new String[3], filled
            // with three names; a prefix of 0 leaves Pics null.
            String[] urls = null;
            int len = source.readInt();
            if (len > 0) {
                urls = new String[len];
                source.readStringArray(urls);
            }
            item.Pics = urls;

            return item;
        }

        @Override
        public MedicalRecordInfo[] newArray(int size) {
            return new MedicalRecordInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because nothing here is a file descriptor that needs special parcel handling.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract for createFromParcel: first TopicID, then the strings,
        // then MemberID, and the picture block at the very end.
        dest.writeInt(this.TopicID);
        dest.writeString(this.Time);
        dest.writeString(this.Hospital);
        dest.writeString(this.Summary);
        dest.writeString(this.Title);
        dest.writeString(this.Name);
        dest.writeString(this.Value);
        dest.writeString(this.Date);
        dest.writeString(this.PicDes);

        dest.writeInt(this.MemberID);
        dest.writeString(this.MemberName);
        dest.writeString(this.NameID);

        dest.writeString(this.TagDes);
        dest.writeString(this.Tag1);
        dest.writeString(this.Tag2);
        dest.writeString(this.Tag3);

        dest.writeString(this.Diagnose);
        dest.writeString(this.Remark);

        // A null or empty Pics is written as length 0 with no array after it, as the reader then
        // skips the array read; an empty array comes back as null.
        if (this.Pics == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.Pics.length);
        }
        if (this.Pics != null && this.Pics.length > 0) {
            dest.writeStringArray(this.Pics);
        }
    }

}
