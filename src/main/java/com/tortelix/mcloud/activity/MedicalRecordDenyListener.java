package com.tortelix.mcloud.activity;

import com.tortelix.mcloud.util.PermissionCallbacks;
import com.tortelix.mcloud.util.PermissionHelper;

import java.util.List;

public final class MedicalRecordDenyListener implements PermissionHelper.PermissionResultListener {
   public final AddMedicalRecordActivity.MedicalRecordActions actions;

   public MedicalRecordDenyListener(AddMedicalRecordActivity.MedicalRecordActions actions) {
      this.actions = actions;
   }

   @Override
   public final void onGranted(List permissions, boolean all) {
      this.actions.denyPermissions(permissions, all);
   }

   @Override
   public void onDenied(List permissions, boolean all) {
      PermissionCallbacks.notifyPermissionResult(this, permissions, all);
   }
}
