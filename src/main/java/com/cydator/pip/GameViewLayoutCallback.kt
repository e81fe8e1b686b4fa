package com.cydator.pip

import android.app.Activity
import android.view.View

class GameViewLayoutCallback(
    private val controller: PipController,
    private val activity: Activity,
    private val gameView: View
) {

    private var laidOut = false

    /**
     * On the window's first layout only: the game goes to the background, and once its activity
     * has stopped the game view resumes inside the window.
     */
    fun onLayout() {
        if (laidOut) return
        laidOut = true
        val view = gameView
        controller.onStopCallback = { with(controller) { view.resumeView() } }
        activity.moveTaskToBack(true)
    }
}
