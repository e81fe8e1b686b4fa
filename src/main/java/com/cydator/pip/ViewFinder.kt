package com.cydator.pip

import android.view.View
import android.view.ViewGroup
import java.util.LinkedList

object ViewFinder {

    // Matched by name: the X5 SDK is the game's, not linked here.
    private const val TENCENT_WEB_VIEW = "com.tencent.smtt.sdk.WebView"

    fun isTencentWebView(view: View): Boolean =
        generateSequence<Class<*>>(view.javaClass) { it.superclass }.any { it.name == TENCENT_WEB_VIEW }

    /**
     * Breadth-first from parent, parent included; null when no view's class is named className.
     */
    fun findViewByClassName(parent: View, className: String): View? {
        val queue = LinkedList<View>().apply { add(parent) }
        while (queue.isNotEmpty()) {
            val view = queue.poll()
            if (view.javaClass.name == className) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    queue.add(view.getChildAt(i))
                }
            }
        }
        return null
    }
}
