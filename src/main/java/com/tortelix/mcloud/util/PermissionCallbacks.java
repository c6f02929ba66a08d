/*
 * Gives the default onDenied of PermissionHelper.PermissionResultListener a static target; its
 * body does nothing with the listener, the list or the flag.
 */
package com.tortelix.mcloud.util;

import java.util.List;

public final class PermissionCallbacks {
	
	public static void notifyPermissionResult(final PermissionHelper.PermissionResultListener listener, List<String> permissionList,
			boolean permanentDenied)
	{
	}
}
