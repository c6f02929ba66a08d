/*
 * Plain holder for one photo-album folder as shown in a list: its name, picture count as text,
 * cover bitmap, path and entries.
 */
package com.tortelix.mcloud.bean;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 相册文件夹信息
 */
public class FolderInfo {

	private String displayName;
	private String picturecount;
	/**
	 * Holds a decoded Bitmap, so a list of these keeps every cover in memory while the list is
	 * alive.
	 */
	private Bitmap icon;
	private String path;

	/** The folder's entries, as "id&path" texts. */
	public List<String> entries;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPicturecount() {
		return picturecount;
	}

	public void setPicturecount(String picturecount) {
		this.picturecount = picturecount;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
