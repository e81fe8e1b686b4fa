package com.cydator.pip

import android.content.Context
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils

/**
 * What the float window needs of the controller.
 */
class FloatViewHost(private val controller: PipController) {

    val context: Context
        get() = GmLifecycleUtils.application

    fun close() {
        controller.restoreGameView(false)
    }
}
