package com.tortelix.mcloud.activity;

import com.tortelix.mcloud.util.PermissionCallbacks;
import com.tortelix.mcloud.util.PermissionHelper;

import java.util.List;

public final class MemberGrantListener implements PermissionHelper.PermissionResultListener {
   public final AddMemberActivity.MemberActions actions;

   public MemberGrantListener(AddMemberActivity.MemberActions actions) {
      this.actions = actions;
   }

   @Override
   public final void onGranted(List permissions, boolean all) {
      this.actions.grantPermissions(permissions, all);
   }

   @Override
   public void onDenied(List permissions, boolean all) {
      PermissionCallbacks.notifyPermissionResult(this, permissions, all);
   }
}
