/*
 * Tests PipController end to end under Robolectric: the float-window path and its timing, WebView
 * and X5 set-up, return to the original slot, the finish broadcast, system PiP ratios and
 * refusals, the overlay permission flow and clean-up on destroy. PipGameActivity lets a test
 * choose whether enterPictureInPictureMode succeeds, throws or returns false.
 */
package com.cydator.pip

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.provider.Settings
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import com.cydator.floatwindow.PipFloatView
import com.cydator.sdk.feature.model.GmSpacePipConfig
import com.cydator.sdk.feature.model.GmSpacePipConfigItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import top.canyie.pine.Pine
import java.time.Duration
import kotlin.concurrent.timerTask

class PipControllerTest : PipTestBase() {

    /**
     * With a blank View ahead of it, the GLSurfaceView is still the one found. The window is
     * placed at x 0 and y at half the screen height; for example, a 1920-pixel-tall screen gives y
     * 960.
     */
    @Test
    fun overlayPipMovesTheGameViewIntoTheWindowAndResumesItOnceTheGameStops() {
        val view = GameGLView(activity)
        content.addView(View(activity))
        content.addView(view)
        enterPip()

        assertTrue(inWindow(view))
        val window = controller.floatView.floatView.layoutParams as WindowManager.LayoutParams
        assertEquals(0, window.x)
        assertEquals(activity.resources.displayMetrics.heightPixels / 2, window.y)
        // onPause is recorded on entering, before the game has been stopped.
        assertEquals(listOf("onPause"), view.calls)
        assertTrue(Pine.hooked.any { it.name == "onDetachedFromWindow" })
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        // The container stays GONE until the activity stops; the stop then turns it VISIBLE.
        assertEquals(View.GONE, controller.floatView.containerFl.visibility)

        game.pause().stop()
        assertEquals(View.VISIBLE, controller.floatView.containerFl.visibility)
        // With no delayResume configured, onResume comes between 200 and 400 ms after the stop.
        main.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("onPause"), view.calls)
        main.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("onPause", "onResume"), view.calls)
    }

    @Test
    fun aWebViewGetsItsSettingsAndResumesInTheWindow() {
        val view = WebView(activity)
        content.addView(view)
        enterPip()
        game.pause().stop()
        main.idle()

        assertTrue(inWindow(view))
        assertTrue(view.settings.javaScriptEnabled)
        assertTrue(view.settings.useWideViewPort)
        assertEquals(WebSettings.LayoutAlgorithm.SINGLE_COLUMN, view.settings.layoutAlgorithm)
        assertTrue(shadowOf(view).wasOnResumeCalled())
    }

    /**
     * isTencentWebView walks the superclass chain comparing names, so the X5 class is told apart
     * from android.webkit.WebView. Its settings are checked through the X5 types, and onResume
     * through the WebView returned by its view property.
     */
    @Test
    fun anX5WebViewIsToldFromASystemOneAndSetUpByReflection() {
        val view = com.tencent.smtt.sdk.WebView(activity)
        content.addView(view)
        assertTrue(ViewFinder.isTencentWebView(view))
        assertFalse(ViewFinder.isTencentWebView(WebView(activity)))
        enterPip()
        game.pause().stop()
        main.idle()

        assertTrue(inWindow(view))
        assertTrue(view.settings.javaScriptEnabled)
        assertEquals(com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.SINGLE_COLUMN, view.settings.layoutAlgorithm)
        assertTrue(shadowOf(view.view as WebView).wasOnResumeCalled())
    }

    /**
     * The neighbours on both sides make the slot check real: the view goes back at index 1 with
     * the very same LayoutParams object, and the window root is detached.
     */
    @Test
    fun resumingAnActivityPutsTheGameViewBackInItsSlotAndItCanEnterAgain() {
        val view = GameGLView(activity)
        val params = FrameLayout.LayoutParams(100, 200)
        content.addView(View(activity))
        content.addView(view, params)
        content.addView(View(activity))
        enterPip()
        game.pause().stop()
        main.idleFor(Duration.ofSeconds(1))
        game.restart().resume()

        assertSame(content, view.parent)
        assertEquals(1, content.indexOfChild(view))
        assertSame(params, view.layoutParams)
        assertNull(controller.floatView.floatView.parent)
        // A finish broadcast after the restore changes nothing, which shows that the receiver no
        // longer reacts.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(PipFloatView.ACTION_FINISH))
        main.idle()
        assertEquals(listOf("onPause", "onResume"), view.calls)

        // A second entry works, and the GLSurfaceView detach hook is still installed only once.
        enterPip()
        assertTrue(inWindow(view))
        assertEquals(1, Pine.hooked.count { it.name == "onDetachedFromWindow" })
    }

    /**
     * Closing by broadcast runs pauseMethods: the recorded calls are a second onPause and then
     * mute, after the onPause from entering.
     */
    @Test
    fun theFinishBroadcastPutsTheGameViewBackPaused() {
        config(GmSpacePipConfig(pauseMethods = listOf(GmSpacePipConfigItem(invokeMethodName = "mute"))))
        val view = GameGLView(activity)
        content.addView(view)
        enterPip()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(PipFloatView.ACTION_FINISH))
        main.idle()

        assertSame(content, view.parent)
        assertNull(controller.floatView.floatView.parent)
        assertEquals(listOf("onPause", "onPause", "mute"), view.calls)
    }

    /**
     * pipMode 0 selects system PiP. A new activity is built for each orientation so that its
     * configuration matches the qualifiers, and success shows no toast.
     */
    @Test
    fun systemPipIsSixteenByNineInLandscapeAndNineBySixteenInPortrait() {
        config(GmSpacePipConfig(pipMode = listOf(GmSpacePipConfigItem(pipMode = 0))))
        for ((qualifiers, ratio) in listOf("land" to Rational(16, 9), "port" to Rational(9, 16))) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val pipGame = Robolectric.buildActivity(PipGameActivity::class.java).setup().get()
            controller.enterPip(pipGame)
            assertEquals(ratio, pipGame.pipParams!!.aspectRatio)
            assertTrue(pipGame.isInPictureInPictureMode)
        }
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /**
     * Both kinds of refusal, an IllegalStateException from check and a false return, must end in
     * the same toast; reset clears it between rounds.
     */
    @Test
    fun aRefusedSystemPipShowsTheNotSupportedToast() {
        config(GmSpacePipConfig(pipMode = listOf(GmSpacePipConfigItem(pipMode = 0))))
        for (throws in listOf(true, false)) {
            val pipGame = Robolectric.buildActivity(PipGameActivity::class.java).setup().get()
            pipGame.refuse = true
            pipGame.throws = throws
            controller.enterPip(pipGame)
            assertEquals("当前游戏暂不支持小窗模式哦！", ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
    }

    /**
     * pipMode 2 is neither mode, so the not-supported toast shows and the game view stays in
     * content.
     */
    @Test
    fun anUnknownModeShowsTheNotSupportedToastAndLeavesTheGame() {
        config(GmSpacePipConfig(pipMode = listOf(GmSpacePipConfigItem(pipMode = 2))))
        val view = GameGLView(activity)
        content.addView(view)
        enterPip()
        assertEquals("当前游戏暂不支持小窗模式哦！", ShadowToast.getTextOfLatestToast())
        assertSame(content, view.parent)
    }

    /**
     * The settings intent must name this package, and the view stays put until a later resume with
     * the permission granted enters PiP.
     */
    @Test
    fun withoutOverlayPermissionTheSettingsScreenIsOpenedAndPipEnteredOnceGranted() {
        ShadowSettings.setCanDrawOverlays(false)
        val view = GameGLView(activity)
        content.addView(view)
        enterPip()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertSame(content, view.parent)

        ShadowSettings.setCanDrawOverlays(true)
        game.pause().resume()
        main.idle()
        assertTrue(inWindow(view))
    }

    /**
     * The first resume reports the refusal and removes the lifecycle listener, so the second
     * resume adds nothing: one toast in all.
     */
    @Test
    fun refusingTheOverlayPermissionShowsTheToastOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        content.addView(GameGLView(activity))
        enterPip()
        game.pause().resume()
        game.pause().resume()
        assertEquals("开启画中画需要相应悬浮窗权限，请打开后重试~", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /**
     * After destroy, a message posted to the window's handler must not run and its Timer must be
     * cancelled; schedule on a cancelled Timer throws IllegalStateException.
     */
    @Test
    fun destroyingTheActivityCancelsTheWindowsPendingWork() {
        content.addView(GameGLView(activity))
        enterPip()
        var ran = false
        controller.floatView.handler.postDelayed({ ran = true }, 100)
        game.pause().stop().destroy()
        main.idleFor(Duration.ofSeconds(1))
        assertFalse(ran)
        assertThrows(IllegalStateException::class.java) { controller.floatView.timer.schedule(timerTask {}, 100) }
    }
}

/** A game activity as the system answers it: enters system PiP, or refuses by throwing or by returning false. */
class PipGameActivity : Activity() {
    var refuse = false
    var throws = true
    var pipParams: PictureInPictureParams? = null

    /**
     * With refuse and throws both set, check throws IllegalStateException. With refuse alone it
     * returns false. Otherwise the params are kept for the aspect-ratio check and the framework
     * call goes ahead.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        check(!refuse || !throws) { "PiP not supported" }
        if (refuse) return false
        pipParams = params
        return super.enterPictureInPictureMode(params)
    }
}
