/*
 * Implementations receive a permission name together with its integer grant result.
 */
package com.netease.tc.PermissionUtils;

/**
 * Told the result of each permission that PermissionUtils.RequestUserPermissions asked for.
 */
public interface IPermissionGrantCallback {
    void onPermissionGrantedResult(String permissionName, int grantResult);
}
