/*
 * Holds a member's profile (age, sex, body measures, birth date and contact details) as a mutable
 * bean that can travel through an Android Parcel. writeToParcel and CREATOR write and read the
 * same fields in the same order. Spy has a getter and setter but is not in the parcel, so a
 * MemberInfo restored from a parcel always has Spy null.
 */
package com.tortelix.mcloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 成员信息
 */
public class MemberInfo implements Parcelable {
    private int Age;
    private String Face;
    /**
     * Kept as an int rather than a boolean. No code here limits it to particular values.
     */
    private int IsAdmin;
    private int MemberID;
    private String MemberName;
    private int Sex;
    private String Spy;
    private int Height;
    private int Weight;

    /**
     * The birth date is three separate ints with no validation in the setters, so a month of 13 or
     * a day of 0 is stored exactly as given.
     */
    private int BirthYear;
    private int BirthMonth;
    private int BirthDay;
    private String PhoneNumber;
    private String WXID;
    private String Address;
    private String Remark;
    private int Count;

    public int getAge() {
        return Age;
    }


    public void setAge(int age) {
        Age = age;
    }

    public String getFace() {
        return Face;
    }


    public void setFace(String face) {
        Face = face;
    }

    public int getIsAdmin() {
        return IsAdmin;
    }


    public void setIsAdmin(int isadmin) {
        IsAdmin = isadmin;
    }

    public int getMemberID() {
        return MemberID;
    }


    public void setMemberID(int memberId) {
        MemberID = memberId;
    }

    public String getMemberName() {
        return MemberName;
    }


    public void setMemberName(String membername) {
        MemberName = membername;
    }

    public int getSex() {
        return Sex;
    }


    public void setSex(int sex) {
        Sex = sex;
    }

    public String getSpy() {
        return Spy;
    }


    public void setSpy(String spy) {
        Spy = spy;
    }

    public int getHeight() {
        return Height;
    }


    public void setHeight(int height) {
        Height = height;
    }

    public int getWeight() {
        return Weight;
    }


    public void setWeight(int weight) {
        Weight = weight;
    }

    public int getBirthYear() {
        return BirthYear;
    }

    public void setBirthYear(int birthYear) {
        BirthYear = birthYear;
    }

    public int getBirthMonth() {
        return BirthMonth;
    }

    public void setBirthMonth(int birthMonth) {
        BirthMonth = birthMonth;
    }

    public int getBirthDay() {
        return BirthDay;
    }

    public void setBirthDay(int birthDay) {
        BirthDay = birthDay;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getWXID() {
        return WXID;
    }

    public void setWXID(String wXID) {
        WXID = wXID;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    /**
     * Rebuilds a member field by field through direct assignment, bypassing the setters. Any field
     * added to writeToParcel needs a read at the same position here.
     */
    public static final Parcelable.Creator<MemberInfo> CREATOR = new Parcelable.Creator<MemberInfo>() {
        public MemberInfo createFromParcel(Parcel source) {
            MemberInfo item = new MemberInfo();
            // Order: six ints (MemberID, IsAdmin, Sex, Age, Height, Weight), then two strings,
            // then three birth ints, then four strings, and Count last.
            item.MemberID = source.readInt();
            item.IsAdmin = source.readInt();
            item.Sex = source.readInt();
            item.Age = source.readInt();
            item.Height = source.readInt();
            item.Weight = source.readInt();
            item.MemberName = source.readString();
            item.Face = source.readString();
            item.BirthYear = source.readInt();
            item.BirthMonth = source.readInt();
            item.BirthDay = source.readInt();
            item.PhoneNumber = source.readString();
            item.WXID = source.readString();
            item.Address = source.readString();
            item.Remark = source.readString();
            item.Count = source.readInt();
            return item;
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel step for step. Spy is left out, which is why it does not
        // survive the round trip.
        dest.writeInt(this.MemberID);
        dest.writeInt(this.IsAdmin);
        dest.writeInt(this.Sex);
        dest.writeInt(this.Age);
        dest.writeInt(this.Height);
        dest.writeInt(this.Weight);
        dest.writeString(this.MemberName);
        dest.writeString(this.Face);

        dest.writeInt(this.BirthYear);
        dest.writeInt(this.BirthMonth);
        dest.writeInt(this.BirthDay);
        dest.writeString(this.PhoneNumber);
        dest.writeString(this.WXID);
        dest.writeString(this.Address);
        dest.writeString(this.Remark);
        // Count goes last, matching its last-place read in createFromParcel.
        dest.writeInt(this.Count);
    }


}
