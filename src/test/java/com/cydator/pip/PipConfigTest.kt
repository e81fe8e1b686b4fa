/*
 * Tests how the per-device config entries steer PipController: which entry wins, which view is
 * taken, which methods are called and which are hooked. Each test installs a config, adds views to
 * the game's content, enters PiP, then drives the activity lifecycle and the main looper and reads
 * what the views recorded. The expected results hold on a device whose SDK_INT is 35, where "35"
 * and blank entries apply and "34" entries do not.
 */
package com.cydator.pip

import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.cydator.sdk.feature.model.GmSpacePipConfig
import com.cydator.sdk.feature.model.GmSpacePipConfigItem
import com.cydator.surface.SurfaceHookManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import top.canyie.pine.Pine
import java.time.Duration

class PipConfigTest : PipTestBase() {

    /**
     * Builds an item that asks for a method call; the default empty version makes it apply on
     * every SDK.
     */
    private fun call(name: String, version: String = "", types: String? = null, args: String? = null, target: String? = null) =
        GmSpacePipConfigItem(version, invokeMethodName = name, invokeMethodPramsType = types, invokeMethodArgs = args, invokeMethodTarget = target)

    /**
     * On SDK 35, pipMode takes the "35" entry (1, the float window). delayResume takes the blank
     * 600 ms entry because it comes before the "35" one. resumeMethods keeps mute and step but
     * drops boost.
     */
    @Test
    fun aValueComesFromTheFirstEntryForThisSdkOrAllAndAListTakesEveryOne() {
        config(GmSpacePipConfig(
            pipMode = listOf(GmSpacePipConfigItem("34", pipMode = 2), GmSpacePipConfigItem("35", pipMode = 1), GmSpacePipConfigItem(pipMode = 2)),
            delayResume = listOf(GmSpacePipConfigItem("34", timeMillis = 10), GmSpacePipConfigItem(timeMillis = 600), GmSpacePipConfigItem("35", timeMillis = 10)),
            resumeMethods = listOf(call("mute", "35"), call("boost", "34"), call("step"))
        ))
        val view = GameGLView(activity)
        content.addView(view)
        enterPip()
        assertTrue(inWindow(view))

        game.pause().stop()
        // At 500 ms the 600 ms delay has not yet run out, so only the onPause from entering is
        // recorded.
        main.idleFor(Duration.ofMillis(500))
        assertEquals(listOf("onPause"), view.calls)
        main.idleFor(Duration.ofMillis(200))
        // By 700 ms the delay has passed, and the configured calls run in list order before
        // onResume.
        assertEquals(listOf("onPause", "mute", "step", "onResume"), view.calls)
    }

    /**
     * Only the "35" entry applies, so HudView is taken even though a GLSurfaceView comes first in
     * the content.
     */
    @Test
    fun aConfiguredTargetClassWinsOverEveryKindOfView() {
        config(GmSpacePipConfig(targetClassName = listOf(
            GmSpacePipConfigItem("34", targetClassName = TextView::class.java.name),
            GmSpacePipConfigItem("35", targetClassName = HudView::class.java.name)
        )))
        content.addView(GameGLView(activity))
        val hud = HudView(activity)
        content.addView(hud)
        enterPip()
        assertTrue(inWindow(hud))
    }

    /**
     * The WebView sits one level deeper than the SurfaceView, yet it is still preferred over it.
     */
    @Test
    fun aPlainSurfaceViewIsTakenOnlyWhenNoGlOrWebViewIsFound() {
        content.addView(SurfaceView(activity))
        val web = WebView(activity)
        content.addView(FrameLayout(activity).apply { addView(web) })
        enterPip()
        assertTrue(inWindow(web))
    }

    /**
     * Only the "35" entry applies. The first GLSurfaceView, under a PlayerLayout, is passed over,
     * and the second, under a parent of the same class, is taken.
     */
    @Test
    fun eachExcludedParentOfThisSdkSkipsOneCandidate() {
        config(GmSpacePipConfig(excludeViewParent = listOf(
            GmSpacePipConfigItem("35", excludeViewParentClassName = PlayerLayout::class.java.name),
            GmSpacePipConfigItem("34", excludeViewParentClassName = PlayerLayout::class.java.name)
        )))
        val first = GameGLView(activity)
        val second = GameGLView(activity)
        content.addView(PlayerLayout(activity).apply { addView(first) })
        content.addView(PlayerLayout(activity).apply { addView(second) })
        enterPip()
        assertTrue(inWindow(second))
    }

    /**
     * The FrameLayout is not a leaf and its TextView is a level deeper, so breadth-first order
     * reaches the bare View first.
     */
    @Test
    fun withNoGameViewTheFirstLeafInBreadthFirstOrderIsTaken() {
        content.addView(FrameLayout(activity).apply { addView(TextView(activity)) })
        val leaf = View(activity)
        content.addView(leaf)
        enterPip()
        assertTrue(inWindow(leaf))
    }

    /**
     * "fast" cannot become an int and "weird" is not a known type, so each of those items is
     * skipped alone. The third calls the private setSpeed(3, true). mute goes to the HudView
     * target. step, naming a missing class, still reaches the game view. boost, given args but no
     * types, is called with none.
     */
    @Test
    fun configuredMethodsGetTypedArgumentsAndABadItemSkipsOnlyItself() {
        val hud = HudView(activity)
        config(GmSpacePipConfig(resumeMethods = listOf(
            call("setSpeed", types = "int;bool", args = "fast;true"),
            call("setSpeed", types = "int;weird", args = "3;true"),
            call("setSpeed", types = "int;bool", args = "3;true"),
            call("mute", target = HudView::class.java.name),
            call("step", target = "com.example.NoSuchView"),
            call("boost", args = "3")
        )))
        val view = GameGLView(activity)
        content.addView(view)
        content.addView(hud)
        enterPip()
        game.pause().stop()
        main.idleFor(Duration.ofSeconds(1))

        // The configured calls run in list order, with the skipped items missing, and onResume
        // comes last.
        assertEquals(listOf("onPause", "setSpeed(3, true)", "step", "boost", "onResume"), view.calls)
        assertEquals(listOf("mute"), hud.calls)
    }

    /**
     * hookSurfaceView logs and skips noSuchMethod, so only the two real PlayerLayout methods are
     * expected to be hooked.
     */
    @Test
    fun aPlayerLayoutsConfiguredMethodsAreHookedWhileItsSurfaceIsInTheWindow() {
        config(GmSpacePipConfig(
            hookSurfaceView = listOf(GmSpacePipConfigItem(
                isHookSurfaceView = true,
                hookClassName = PlayerLayout::class.java.name,
                hookMethods = "onSurfaceGone;noSuchMethod;onSurfaceLost"
            )),
            fixedSize = listOf(GmSpacePipConfigItem(isNeedFixedSize = true))
        ))
        val surface = GameSurfaceView(activity)
        val player = PlayerLayout(activity).apply { addView(surface) }
        content.addView(player)
        // Idle first so the surface is measured; with isNeedFixedSize on, setFixedSize is expected
        // to get exactly that width and height.
        main.idle()
        val size = listOf(surface.width, surface.height)
        enterPip()

        assertTrue(inWindow(surface))
        assertEquals(size, surface.fixedSize)
        val hookedOnPlayer = { Pine.hooked.filter { it.declaringClass == PlayerLayout::class.java }.map { it.name }.sorted() }
        assertEquals(listOf("onSurfaceGone", "onSurfaceLost"), hookedOnPlayer())
        game.pause().stop()
        game.restart().resume()

        // Restoring puts the surface back under player, removes every hook and leaves
        // SurfaceHookManager.unhooks empty.
        assertSame(player, surface.parent)
        assertEquals(emptyList<String>(), hookedOnPlayer())
        assertTrue(SurfaceHookManager.unhooks.isEmpty())
        // Over the enter-and-restore cycle, the player layout is expected to get these four calls
        // in this order, including its private windowFocusChanged.
        assertEquals(listOf("windowFocusChanged(true)", "resume", "windowFocusChanged(false)", "pause"), player.calls)
    }
}
