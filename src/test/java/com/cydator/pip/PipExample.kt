/*
 * Runs the host's whole flow once and prints where the game view is after each step, without
 * asserting anything. Entering PiP without overlay permission opens the settings screen. Granting
 * it and resuming moves the view into the float window, stopping the game lets it resume there,
 * and restarting brings it back into its slot.
 */
package com.cydator.pip

import android.app.Activity
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.cydator.floatwindow.PipFloatView
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The host's part, run by README's start command: a game with a GLSurfaceView enters PiP, goes to
 * the background, and comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PipExample {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // This must be set before PipController is used, because FloatViewHost reads its context
        // from here.
        GmLifecycleUtils.application = RuntimeEnvironment.getApplication()
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = game.get()
        val content = FrameLayout(activity)
        // A GLSurfaceView is given a renderer that draws nothing, so it can stand as the game
        // view.
        val gameView = GLSurfaceView(activity).apply { setRenderer(NoRenderer) }
        content.addView(View(activity))
        content.addView(gameView)
        activity.setContentView(content)
        where("game started", gameView)

        PipController().enterPip(activity)
        // Prints the action of the activity started for the permission, or null if none was
        // started.
        println("PipExample: settings screen asked for: ${shadowOf(activity).nextStartedActivity?.action}")
        where("overlay permission missing", gameView)

        ShadowSettings.setCanDrawOverlays(true)
        // Resuming after the grant fires the pending permission listener; idling then lets the
        // float window lay out and the game move to the back.
        game.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        where("permission granted, PiP entered", gameView)

        game.pause().stop()
        // Runs 300 ms of main-looper time so that work delayed from the stop can run before the
        // next report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        where("game in the background, resumed in the window", gameView)

        game.restart().resume()
        where("back to the game", gameView)
    }

    /**
     * Works out the place from the parent chain. A parent whose own parent is a RootView means the
     * float window, and its WindowManager params give the position; otherwise the parent is taken
     * to be the content FrameLayout.
     */
    private fun where(step: String, gameView: View) {
        val parent = gameView.parent as? View
        val window = (parent?.parent as? PipFloatView.RootView)?.layoutParams as? WindowManager.LayoutParams
        val place = when {
            window != null -> "in the float window at (${window.x}, ${window.y})"
            parent != null -> "in the activity, slot ${(parent as FrameLayout).indexOfChild(gameView)}"
            else -> "nowhere"
        }
        println("PipExample: $step: game view $place")
    }

    private object NoRenderer : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}
        override fun onDrawFrame(gl: GL10?) {}
    }
}


