/*
 * Requests Android runtime permissions through XXPermissions and passes the outcome to a
 * PermissionResultListener. On a denial the listener is told first, and then a dialog explains the
 * failure. Its OK button either opens the app's permission settings, when the denial is permanent,
 * or calls requestPermissions again with only the denied permissions, so the cycle can repeat
 * until the user grants or cancels. The dialog text depends on how the denied list compares with
 * the PermissionConstants storage and camera arrays.
 */
package com.tortelix.mcloud.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.tortelix.mcloud.R;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

//获取权限的工具类
public class PermissionHelper {
	
	/**
	 * A null listener is accepted; a denial is then handled only by the dialog.
	 */
	public static void requestPermissions(Activity activity, String[] permissions,
			PermissionResultListener listener) {
		XXPermissions.with(activity) //获取权限
		.permission(permissions)
		  .request(new OnPermissionCallback() {
			  @Override
			  public void onGranted(List<String> data, boolean all) {
				  //征求许可后，业务逻辑
				  if (listener != null) {
					  listener.onGranted(data, all);
				  }
			  }

			  @Override
			  public void onDenied(List<String> data, boolean never) {
				  if (listener != null) {
					  // Listeners that don't override onDenied reach
					  // PermissionCallbacks.notifyPermissionResult through the interface default.
					  listener.onDenied(data, never);
				  }
				//弹出权限对话框
				  showPermissionDialog(activity, data, never, listener);
			  }
		  });
	}
	
	// 权限被拒绝时提示用户；若用户勾选了不再提示，则打开应用权限设置界面，否则重新申请
	private static void showPermissionDialog(Activity activity, List<String> data, 
			boolean neverAskAgain, final PermissionResultListener listener) {
		// The storage-specific message is shown only when the denied list holds every storage
		// permission and lacks some camera permission. Otherwise the general message is
		// used.
		int errorMessage = R.string.permission_message_permission_always_failed_allpermission;
		if(containsAll(data, PermissionConstants.storagePermissions) && !containsAll(data, PermissionConstants.cameraPermissions)) {
			errorMessage = R.string.permission_message_permission_always_failed_storagepermission;
		}
	
		AlertDialog.Builder alertDialog = AppUtils.createAlertDialogBuilder(activity);
		alertDialog.setMessage(errorMessage)
		.setPositiveButton(R.string.ok,
				(dialog, which) -> {
					dialog.dismiss();
					// *如果用户已经勾选了不再提示，执行打开应用权限设置界面
					if(neverAskAgain){
						XXPermissions.startPermissionActivity(activity, data);
					} else {
						// Only the denied permissions are asked for again, and the same listener
						// is passed so the next result reaches it too.
						requestPermissions(activity, data.toArray(new String[data.size()]), listener);
					}
				})
		.setNegativeButton(R.string.cancel,
				(dialog, which) -> dialog.dismiss());
		AlertDialog permissionDialog = alertDialog.create();
		permissionDialog.show();
	}
	
	/**
	 * True only when every entry of permissions appears in data. A null array gives false and an
	 * empty array gives true. Example: data [A, B] with permissions [A] gives true, and with [A,
	 * C] gives false.
	 */
	private static boolean containsAll(List<String> data, String[] permissions) {
		if(permissions == null) {
			return false;
		}
		
		for(String permission: permissions) {
			if(!data.contains(permission)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * all and never carry the callback's second flag: the all flag for onGranted and the
	 * never-ask-again flag for onDenied.
	 */
	public interface PermissionResultListener{
		void onGranted(List<String> perms, boolean all);
		/**
		 * Implementers must supply onGranted; onDenied is optional and by default forwards the
		 * list and the never-ask-again flag to PermissionCallbacks.
		 */
		default void onDenied(List<String> perms, boolean never) { PermissionCallbacks.notifyPermissionResult(this, perms, never); }
	}
	
}
