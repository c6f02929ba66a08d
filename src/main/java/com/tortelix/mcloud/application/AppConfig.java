/*
 * Constants shared across the app: the keys under which values are read from the xml_setting and
 * xml_userinfo preference files, the external-storage folders for cached and saved images, and one
 * static flag. The directory paths are computed once, when the class is first loaded.
 */
package com.tortelix.mcloud.application;

import android.os.Environment;

/**
 * Keys of the settings files and fixed paths the app shares.
 */
public class AppConfig {

	/** xml_setting key of the API base URL. */
	public static final String SERVER_WEB_KEY = "key_server_web";

	/** xml_setting key of the scrambled upload token. */
	public static final String UP_TOKEN_KEY = "key_uptoken";

	/** xml_setting key of the upload host URL. */
	public static final String UP_URL_KEY = "key_upurl";

	/** xml_userinfo key of the user id. */
	public static final String USER_ID = "key_userid";

	/** Ends in "/", so a file name can be appended. */
	public static final String IMAGE_CACHE_DIR = Environment.getExternalStorageDirectory().getPath() + "/mcloud/imagecache/";

	/** Pictures saved from the viewer. Ends in "/". */
	public static final String PICTURE_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/mcloud/";

	/** True once the usage report was sent since the app came to the foreground. */
	public static boolean usageReportSent = false;

	/**
	 * Passed to WXAPIFactory and put in each pay request as appId by WxPayTask.
	 */
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

	/** xml_setting key of the WeChat OAuth base URL. */
	public static final String WX_API_KEY = "key_wx_api";

	/** WeChat OAuth base URL used when WX_API_KEY is unset. */
	public static final String WX_API_DEFAULT = "https://api.weixin.qq.com/";
}
