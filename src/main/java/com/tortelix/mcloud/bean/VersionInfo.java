/*
 * Holds the result of a version check: version number and name, a download address, a phone type
 * and an Expression string array. A plain bean with no checks.
 */
package com.tortelix.mcloud.bean;

/**
 * 版本信息
 */
public class VersionInfo {
    /**心情*/
	private String[] Expression;
	/**版本号*/
	private int VersionNum;
	/**下载地址*/
	private String DownUrl;
	/**版本名*/
	private String VersionName;
	/**版本类型*/
	private int PhoneType;
	
	/**
	 * Returns the stored array itself, not a copy, so changes to its elements also change this
	 * object's data.
	 */
	public String[] getExpression() {
		return Expression;
	}
	
	public String getDownUrl() {
		return DownUrl;
	}
	
	public int getPhoneType() {
		return PhoneType;
	}
	
	public String getVersionName() {
		return VersionName;
	}
	
	/**
	 * An int, so comparing it with another version is a plain numeric comparison done by callers.
	 */
	public int getVersionNum() {
		return VersionNum;
	}

	public void setDownUrl(String downUrl) {
		this.DownUrl = downUrl;
	}


	public void setExpression(String[] expression) {
		this.Expression = expression;
	}


	public void setPhoneType(int phoneType) {
		this.PhoneType = phoneType;
	}


	public void setVersionName(String versionName) {
		this.VersionName = versionName;
	}


	public void setVersionNum(int versionNum) {
		this.VersionNum = versionNum;
	}
	
}
