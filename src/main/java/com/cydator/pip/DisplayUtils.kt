/*
 * Reads the screen height in pixels from the context's current display metrics.
 */
package com.cydator.pip

import android.content.Context

object DisplayUtils {

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
