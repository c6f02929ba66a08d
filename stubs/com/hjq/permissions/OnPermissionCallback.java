package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for XXPermissions' OnPermissionCallback (XXPermissions is not served here).
 */
public interface OnPermissionCallback {

    /** Some or all were granted; all = every asked permission is granted. */
    void onGranted(List<String> granted, boolean all);

    /** Some were denied; never = none of the denied may show a rationale any more. */
    void onDenied(List<String> denied, boolean never);
}
