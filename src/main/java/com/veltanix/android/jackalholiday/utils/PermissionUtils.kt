/*
 * Checks runtime permissions and asks for one permission at a time. Every request carries the same
 * code, so the screen's result handler tells them apart only by the permissions listed in the
 * result.
 */
package com.veltanix.android.jackalholiday.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionUtils(private val context: Context) {

    /**
     * Checks the context argument, not the field; with no permissions passed, all returns true.
     */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun requestLocationPermission(activity: Activity) {
        request(activity, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun requestWriteExternalPermission(activity: Activity) {
        request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun requestCameraPermission(activity: Activity) {
        request(activity, Manifest.permission.CAMERA)
    }

    private fun request(activity: Activity, permission: String) {
        // The answer reaches the activity's onRequestPermissionsResult with request code 51.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_ID_MULTIPLE_PERMISSIONS)
    }

    companion object {
        // The request code the screens define as REQUEST_ID_MULTIPLE_PERMISSIONS
        const val REQUEST_ID_MULTIPLE_PERMISSIONS = 51
    }
}
