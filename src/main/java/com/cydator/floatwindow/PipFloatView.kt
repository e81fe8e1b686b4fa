package com.cydator.floatwindow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.cydator.pip.FloatViewHost
import com.cydator.sdk.feature.floatview.LayoutListenerAdapter
import java.util.Timer

/**
 * The floating overlay window that holds the game view while it is out of its activity.
 */
class PipFloatView(private val host: FloatViewHost) {

    val context: Context = host.context
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val handler = Handler(Looper.getMainLooper())
    val timer = Timer()

    /**
     * The window's root: attached to the window manager exactly while the window shows.
     */
    val floatView = RootView(context)
    val containerFl = FrameLayout(context)

    /**
     * The game view's own layout params, given back when it returns to its activity.
     */
    var gameViewLayoutParams: ViewGroup.LayoutParams? = null

    val finishBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_FINISH) host.close()
        }
    }

    // Half the screen each way keeps the aspect of a full-screen game.
    private val windowParams = WindowManager.LayoutParams().apply {
        @Suppress("DEPRECATION")
        type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        format = PixelFormat.TRANSLUCENT
        gravity = Gravity.TOP or Gravity.START
        width = context.resources.displayMetrics.widthPixels / 2
        height = context.resources.displayMetrics.heightPixels / 2
    }

    init {
        floatView.addView(containerFl, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    fun addSubView(view: View) {
        gameViewLayoutParams = view.layoutParams
        containerFl.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        val filter = IntentFilter(ACTION_FINISH)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(finishBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(finishBroadcastReceiver, filter)
        }
    }

    fun setXy(x: Int, y: Int) {
        windowParams.x = x
        windowParams.y = y
        if (floatView.parent == null) {
            windowManager.addView(floatView, windowParams)
        } else {
            windowManager.updateViewLayout(floatView, windowParams)
        }
    }

    // The game is in the background now: the game view shows in the window.
    fun onActivityStopped() {
        containerFl.visibility = View.VISIBLE
    }

    fun onActivityResumed() {
        containerFl.visibility = View.GONE
    }

    class RootView(context: Context) : FrameLayout(context) {

        private var layoutListener: LayoutListenerAdapter? = null

        fun setLayoutListener(listener: LayoutListenerAdapter) {
            layoutListener = listener
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            layoutListener?.onLayout()
        }
    }

    companion object {
        /**
         * Broadcast to close the window: the game view goes back into its activity, paused.
         */
        const val ACTION_FINISH = "com.cydator.pip.action.FINISH_FLOAT_WINDOW"
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
