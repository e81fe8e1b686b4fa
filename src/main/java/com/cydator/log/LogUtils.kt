/*
 * Thin wrappers over android.util.Log; d takes the caller's tag, while e always logs under the
 * fixed TAG.
 */
package com.cydator.log

import android.util.Log

object LogUtils {

    private const val TAG = "iichen"

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
