/*
 * Receives whether overlay drawing is allowed once the user comes back from the settings screen.
 */
package com.cydator.permission

interface OverlayPermissionCallback {

    fun onOverlayPermissionResult(granted: Boolean)
}
