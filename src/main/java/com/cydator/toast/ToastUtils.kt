/*
 * Shows short toasts through GmLifecycleUtils.application, which must be assigned before either
 * method is called.
 */
package com.cydator.toast

import android.content.pm.ApplicationInfo
import android.widget.Toast
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils

object ToastUtils {

    fun show(msg: String) {
        Toast.makeText(GmLifecycleUtils.application, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shown only where the application is debuggable.
     */
    fun showDebug(msg: String) {
        // FLAG_DEBUGGABLE is a single bit in flags, so a nonzero result of the mask means the app
        // is debuggable.
        if (GmLifecycleUtils.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            show(msg)
        }
    }
}
