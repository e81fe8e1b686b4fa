/*
 * Shared fixture for the PiP tests. Each test starts a fresh game activity with an empty
 * FrameLayout as content, overlay permission granted and no config. The view classes below record
 * the calls that PipController makes on them by name, reflectively or through their holder. Each
 * test instance has its own controller, and inWindow checks against that controller's float
 * window.
 */
package com.cydator.pip

import android.app.Activity
import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils
import com.cydator.sdk.feature.model.GmSpacePipConfig
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.lang.reflect.Proxy

/**
 * Plays the host: a game activity whose content holds the game's views, and PipController as the
 * host calls it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PipTestBase {

    lateinit var game: ActivityController<Activity>
    lateinit var activity: Activity
    lateinit var content: FrameLayout
    /**
     * JUnit makes a new instance for each test, so each test also gets a new controller and float
     * window.
     */
    val controller = PipController()
    val main: ShadowLooper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun startGame() {
        GmLifecycleUtils.application = RuntimeEnvironment.getApplication()
        // PipConfigHolder.INSTANCE is shared across tests, so clearing it keeps one test's config
        // from leaking into the next.
        PipConfigHolder.INSTANCE.pipConfig = null
        // Granted by default; the permission tests turn it off themselves.
        ShadowSettings.setCanDrawOverlays(true)
        game = Robolectric.buildActivity(Activity::class.java).setup()
        activity = game.get()
        content = FrameLayout(activity)
        activity.setContentView(content)
    }

    fun config(config: GmSpacePipConfig) {
        PipConfigHolder.INSTANCE.pipConfig = config
    }

    /** Enters PiP and lets the float window lay out. */
    fun enterPip() {
        controller.enterPip(activity)
        // Idling runs posted work, including the float window's first layout, before the test
        // checks anything.
        main.idle()
    }

    /**
     * Compares by identity with this controller's container, not with just any FrameLayout.
     */
    fun inWindow(view: View) = view.parent === controller.floatView.containerFl
}

/** A game's GLSurfaceView: records what is called on it, and starts no GL thread. */
class GameGLView(context: Context) : GLSurfaceView(context) {
    /**
     * onPause and onResume only record, so no GL thread is paused or resumed.
     */
    val calls = mutableListOf<String>()
    override fun onPause() { calls += "onPause" }
    override fun onResume() { calls += "onResume" }
    /**
     * Private, so a configured call can reach it only by reflection.
     */
    private fun setSpeed(speed: Int, fast: Boolean) { calls += "setSpeed($speed, $fast)" }
    fun mute() { calls += "mute" }
    fun step() { calls += "step" }
    fun boost() { calls += "boost" }
}

/** An engine's player layout around its SurfaceView. */
class PlayerLayout(context: Context) : FrameLayout(context) {
    val calls = mutableListOf<String>()
    /**
     * Private like setSpeed; the hook test expects it to be called with true and with false.
     */
    private fun windowFocusChanged(hasFocus: Boolean) { calls += "windowFocusChanged($hasFocus)" }
    fun resume() { calls += "resume" }
    fun pause() { calls += "pause" }
    /**
     * Empty bodies that only give hookSurfaceView real methods to find by name.
     */
    fun onSurfaceGone() {}
    fun onSurfaceLost() {}
}

/** An engine's SurfaceView, whose holder records the fixed size it is given. */
class GameSurfaceView(context: Context) : SurfaceView(context) {
    var fixedSize: List<Any?>? = null
    /**
     * A dynamic proxy takes the holder's place: every call returns null, and only setFixedSize's
     * arguments are kept.
     */
    private val recordingHolder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, args ->
        if (method.name == "setFixedSize") fixedSize = args.toList()
        null
    } as SurfaceHolder
    override fun getHolder(): SurfaceHolder = recordingHolder
}

/**
 * A plain, non-GL view, used as a configured target class and as an invokeMethodTarget.
 */
class HudView(context: Context) : View(context) {
    val calls = mutableListOf<String>()
    fun mute() { calls += "mute" }
}
