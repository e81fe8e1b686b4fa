package com.cydator.sdk.feature.floatview

import com.cydator.pip.GameViewLayoutCallback

/**
 * Hands the float window's layouts to a [GameViewLayoutCallback].
 */
class LayoutListenerAdapter(private val callback: GameViewLayoutCallback) {

    fun onLayout() {
        callback.onLayout()
    }
}
