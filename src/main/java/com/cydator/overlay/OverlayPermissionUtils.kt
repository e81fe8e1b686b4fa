/*
 * Checks for and asks for the right to draw overlay windows. A request first registers an
 * application-wide lifecycle callback and then opens the system settings screen for this package.
 * The next resume of that same activity reports hasPermission to the callback a single time and
 * removes the listener, so resumes after that report nothing.
 */
package com.cydator.overlay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.cydator.permission.OverlayPermissionCallback

object OverlayPermissionUtils {

    /**
     * Below API 23 overlays need no runtime grant, so the check returns true without asking
     * Settings.
     */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    /**
     * Opens the system's overlay-permission screen for this app. When the activity resumes again,
     * the user is back from that screen: the callback gets the answer once.
     */
    fun requestPermission(activity: Activity, callback: OverlayPermissionCallback) {
        val application = activity.application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(resumed: Activity) {
                // Resumes of other activities are ignored; identity, not equality, picks out the
                // activity that asked.
                if (resumed !== activity) return
                // The listener is removed before reporting, so later resumes of the same activity,
                // such as a second return from settings, do not report again.
                application.unregisterActivityLifecycleCallbacks(this)
                callback.onOverlayPermissionResult(hasPermission(resumed))
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // The listener must already be registered here, because this launch pauses the activity
        // and its return is the resume being waited for.
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
        )
    }
}
