/*
 * Moves a game's rendering view out of its activity into a floating overlay window, or asks the
 * system for picture-in-picture, choosing the mode from a config matched against the running API
 * level. enterPip finds the view with a breadth-first search of the decor view and records its
 * parent and child index. It then prepares the view by its type (GLSurfaceView, SurfaceView,
 * WebView or Tencent WebView) and hands it to PipFloatView. While the view floats, the controller
 * listens to application-wide activity lifecycle callbacks, and restoreGameView puts the view back
 * at the recorded index. Pause and resume methods named in the config are called by reflection on
 * the game view or on a descendant picked by class name.
 */
package com.cydator.pip

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.cydator.config.PipDefaults
import com.cydator.floatwindow.PipFloatView
import com.cydator.log.LogUtils
import com.cydator.overlay.OverlayPermissionUtils
import com.cydator.permission.OverlayPermissionCallback
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils
import com.cydator.sdk.feature.floatview.LayoutListenerAdapter
import com.cydator.sdk.feature.model.GmSpacePipConfigItem
import com.cydator.surface.SurfaceHookManager
import com.cydator.toast.ToastUtils
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.LinkedList

/**
 * Instances keep strong references to an activity and its views from enterPip until
 * restoreGameView.
 */
@SuppressLint("StaticFieldLeak")
class PipController : Application.ActivityLifecycleCallbacks, OverlayPermissionCallback {

    /**
     * Kept as a Lazy object so isInitialized() can tell whether the float view exists without
     * building it; FloatViewHost receives this controller.
     */
    val floatViewLazy = lazy {
        PipFloatView(FloatViewHost(this))
    }

    val floatView: PipFloatView by floatViewLazy
    /**
     * Set by enterPip and read again by onOverlayPermissionResult to retry once overlay permission
     * is granted.
     */
    var activity: Activity? = null
    var gameView: View? = null
    var gameViewParent: ViewGroup? = null
    /**
     * Position of the game view among its original parent's children; restoreGameView reinserts it
     * there so sibling order is unchanged, and -1 makes addView append at the end.
     */
    var gameViewIndex: Int = -1
    /**
     * One-shot hook: onActivityStopped runs it and then clears it, so it fires at most once per
     * assignment.
     */
    var onStopCallback: (() -> Unit)? = null


    fun enterPip(activity: Activity) {
        this.activity = activity
        // Takes the first entry whose targetVersion equals SDK_INT as text or is empty, so list
        // order decides ties; on SDK 33 with entries ["" → 0, "33" → 1] the mode is 0, and with no
        // config or no match it is 1.
        val mode = PipConfigHolder.INSTANCE.pipConfig?.pipMode?.firstOrNull {
            Build.VERSION.SDK_INT.toString() == it.targetVersion || it.targetVersion.isEmpty()
        }?.pipMode ?: 1
        when (mode) {
            0 -> {
                // System picture-in-picture needs API 26. Below that, or when entry throws or is
                // declined, control falls through to the unsupported toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Square or undefined orientation falls to the else branch and uses portrait
                    // 9:16.
                    val currentOrientation = activity.resources.configuration.orientation
                    val aspectRatio = when (currentOrientation) {
                        Configuration.ORIENTATION_PORTRAIT -> Rational(9, 16)
                        Configuration.ORIENTATION_LANDSCAPE -> Rational(16, 9)
                        else -> Rational(9, 16)
                    }
                    val params = PictureInPictureParams.Builder()
                        .setAspectRatio(aspectRatio)
                        .build()
                    try {
                        // Returns early only when the system actually entered picture-in-picture;
                        // a false result or an exception falls through to the unsupported toast.
                        if (activity.enterPictureInPictureMode(params)) return
                    } catch (e: Exception) {
                        ToastUtils.showDebug(">>>>>>>>>>>>> 当前Activity不支持系统小窗 ")
                    }
                }
                ToastUtils.show("当前游戏暂不支持小窗模式哦！")
            }

            1 -> {
                // Without overlay permission the float window cannot be shown, so permission is
                // requested and onOverlayPermissionResult calls enterPip again after a grant.
                if (!OverlayPermissionUtils.hasPermission(activity)) {
                    OverlayPermissionUtils.requestPermission(activity, this)
                    return
                }
                // Registered before the search; restoreGameView is the only place that unregisters
                // it.
                GmLifecycleUtils.application.registerActivityLifecycleCallbacks(this)
                val decorView = activity.window.decorView
                // Start time used only to log how long findTargetView took.
                val time = System.currentTimeMillis()
                findTargetView(decorView)?.let {
                    gameView = it

                    Log.d(
                        "iichen",
                        ">>>>>>>>>>>>>>>>>>>>>>>>>findTargetView ${
                            when (it) {
                                is GLSurfaceView -> "GLSurfaceView "
                                is SurfaceView -> "SurfaceView "
                                else -> {
                                    if (ViewFinder.isTencentWebView(it)) "tencent WebView "
                                    else {
                                        if (it is WebView) {
                                            "WebView "
                                        } else "未知："
                                    }
                                }
                            }
                        }${it.javaClass.name} $activity ${System.currentTimeMillis() - time}"
                    )
                    try {
                        // Index and parent are read before the view is detached; a parent that is
                        // null or not a ViewGroup makes the cast throw, the catch below logs it,
                        // and the view stays where it was.
                        gameViewIndex = (it.parent as ViewGroup).indexOfChild(it)
                        gameViewParent = it.parent as ViewGroup
                        Log.d(
                            "iichen",
                            ">>>>>>>>>>>>>>> gameViewParent ${gameViewParent?.javaClass?.name}"
                        )
                        if (it is SurfaceView) {
                            if (it is GLSurfaceView) {
                                // A GLSurfaceView's render thread is paused before detaching;
                                // resumeView later calls onResume after the configured delay.
                                SurfaceHookManager.prepare()
                                it.onPause()
                            } else {
                                // A plain SurfaceView gets the configured class and method hooks
                                // for its runtime class; restoreGameView undoes them through
                                // SurfaceHookManager.unhooks.
                                PipConfigHolder.INSTANCE.getHookItems().forEach { item ->
                                    if (item?.isHookSurfaceView == true) {
                                        SurfaceHookManager.hookSurfaceView(
                                            it.javaClass,
                                            item.hookClassName,
                                            item.hookMethods
                                        )
                                    }
                                }
                            }
                            if (PipConfigHolder.INSTANCE.isNeedFixedSize()) {
                                // setFixedSize pins the surface buffer to the current pixel size,
                                // so later resizing of the view in the float window leaves the
                                // buffer size alone.
                                it.holder.setFixedSize(it.width, it.height)
                            }
                        } else if (it is WebView || ViewFinder.isTencentWebView(it)) {
                            handlerWebView(it)
                        }
                        // Detaching must come first because a view can have only one parent, and
                        // addView on an attached view throws IllegalStateException.
                        gameViewParent?.removeView(it)
                        floatView.containerFl.visibility = View.GONE
                        floatView.addSubView(it)
                        // Places the window at the left edge, halfway down; on a 2400 px tall
                        // screen y is 1200.
                        floatView.setXy(0, DisplayUtils.getScreenHeight(activity) / 2)
                        floatView.floatView.setLayoutListener(
                            LayoutListenerAdapter(GameViewLayoutCallback(this, activity, it))
                        )
                    } catch (e: Exception) {
                        // Any failure in the steps above is only logged, and enterPip then returns
                        // normally.
                        Log.d("iichen", ">>>>>>>>>>>>>>> handleGameView异常 ${e.message}")
                    }
                }

            }

            else -> {
                ToastUtils.show("当前游戏暂不支持小窗模式哦！")
            }
        }
    }

    fun handlerWebView(view: View) {
        // Picked with the same first-match rule as the mode; the default 0 passed to
        // setInitialScale leaves the WebView at its default scale.
        val scale = PipConfigHolder.INSTANCE.pipConfig?.webScale?.firstOrNull {
            Build.VERSION.SDK_INT.toString() == it.targetVersion || it.targetVersion.isEmpty()
        }?.scale ?: 0
        if (view is WebView) {
            try {
                view.setInitialScale(scale)
                // Wide viewport, overview mode and zoom let the page fit the smaller float window;
                // pinch zoom stays enabled while the on-screen zoom buttons are hidden.
                view.settings.apply {
                    javaScriptEnabled = true
                    setSupportZoom(true)
                    useWideViewPort = true
                    builtInZoomControls = true
                    displayZoomControls = false
                    loadWithOverviewMode = true
                    layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                }
                LogUtils.d("iichen", ">>>>>>>>>>>>>>>handlerWebView url   ${view.url}")
            } catch (e: Exception) {
                Log.d("iichen", ">>>>>>>>>>>>>>handlerWebView 异常 ${e.message}")
            }
        } else if (ViewFinder.isTencentWebView(view)) {
            // Tencent WebView gets the same scale and settings, applied by reflection.
            handlerTxWebView(view, scale)
        }
    }

    // 腾讯 X5 WebView 只能通过反射设置
    private fun handlerTxWebView(view: View, scale: Int) {
        try {
            // Kept in its own try so that a failed scale call still lets the settings below be
            // applied; getDeclaredMethod searches only the view's own runtime class.
            try {
                val method = view.javaClass.getDeclaredMethod("setInitialScale", Int::class.java)
                method.isAccessible = true
                method.invoke(view, scale)
            } catch (e: Exception) {
                Log.d("iichen", ">>>>>>>>isTxWebView  setInitialScale ${e.message}")
            }
            // invokeNoArgMethod returns null when getSettings is missing or fails, and all
            // settings are then skipped.
            val settings = invokeNoArgMethod(view, "getSettings")
            if (settings != null) {
                // Boolean.TYPE is the primitive boolean class, which is needed to match setters
                // declared as taking boolean rather than Boolean.
                val booleanType = java.lang.Boolean.TYPE
                settings.javaClass.getDeclaredMethod("setJavaScriptEnabled", booleanType).invoke(settings, true)
                settings.javaClass.getDeclaredMethod("setSupportZoom", booleanType).invoke(settings, true)
                settings.javaClass.getDeclaredMethod("setUseWideViewPort", booleanType).invoke(settings, true)
                settings.javaClass.getDeclaredMethod("setBuiltInZoomControls", booleanType).invoke(settings, true)
                settings.javaClass.getDeclaredMethod("setDisplayZoomControls", booleanType).invoke(settings, false)
                settings.javaClass.getDeclaredMethod("setLoadWithOverviewMode", booleanType).invoke(settings, true)
                // The LayoutAlgorithm enum is found among the settings class's nested classes, and
                // its SINGLE_COLUMN constant is passed to setLayoutAlgorithm with the constant's
                // own class as the parameter type.
                for (clazz in settings.javaClass.declaredClasses) {
                    if (clazz.simpleName == "LayoutAlgorithm") {
                        @Suppress("UNCHECKED_CAST")
                        val constants = clazz.enumConstants as Array<Enum<*>>
                        for (constant in constants) {
                            if (constant.name == "SINGLE_COLUMN") {
                                settings.javaClass.getDeclaredMethod("setLayoutAlgorithm", constant.javaClass)
                                    .invoke(settings, constant)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // One failing setter aborts the rest of the chain; only the scale step is isolated.
            Log.d("iichen", ">>>>>>>>>>>>>>handlerTxWebView 异常 ${e.message}")
        }
    }

    /**
     * Breadth-first search, so shallower views win over deeper ones; returns null only when the
     * tree has no leaf view and nothing matched.
     */
    private fun findTargetView(parent: View): View? {
        val queue = LinkedList<View>().apply { add(parent) }
        // When a class name is configured, the first pass returns only an exact runtime class-name
        // match and skips all the type rules below.
        val configClassName = PipConfigHolder.INSTANCE.getTargetClassName()
        // Exclusions are the config entries for this API level plus the built-in defaults, and a
        // name may appear more than once.
        val ignoreClassNames = ArrayList<String>().apply {
            PipConfigHolder.INSTANCE.pipConfig?.excludeViewParent?.forEach { config ->
                if (Build.VERSION.SDK_INT.toString() == config.targetVersion || config.targetVersion.isEmpty()) {
                    add(config.excludeViewParentClassName)
                }
            }
            addAll(PipDefaults.EXCLUDE_VIEW_PARENT_NAMES)
        }
        var surfaceView: View? = null

        while (queue.isNotEmpty()) {
            val view = queue.poll()
            if (configClassName.isNotBlank()) {
                if (view.javaClass.name == configClassName) return view
            } else {
                when (view) {
                    is GLSurfaceView -> {
                        // Each excluded parent-class occurrence skips one view and is then
                        // consumed; with "X" listed once, the first GLSurfaceView under an X is
                        // skipped and the second is returned, while a missing parent gives null,
                        // which is never listed, so the view is returned.
                        val parentName = view.parent?.takeIf { it is ViewGroup }?.javaClass?.name
                        if (parentName !in ignoreClassNames) return view
                        ignoreClassNames.remove(parentName)
                    }

                    is WebView -> {
                        // A WebView whose parent is not a ViewGroup is returned straight away.
                        if (view.parent is ViewGroup) {
                            val parentName = view.parent.javaClass.name
                            if (parentName !in ignoreClassNames) return view
                            ignoreClassNames.remove(parentName)
                        } else return view
                    }

                    is SurfaceView -> surfaceView = view
                    else -> {
                        if (ViewFinder.isTencentWebView(view)) {
                            val parentName = view.parent?.takeIf { it is ViewGroup }?.javaClass?.name
                            if (parentName !in ignoreClassNames) return view
                            ignoreClassNames.remove(parentName)
                        }
                    }
                }
            }

            // Children are queued in index order, so among views at one depth the earlier child is
            // seen first.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    queue.add(view.getChildAt(i))
                }
            }
        }

        if (surfaceView != null) {
            return surfaceView
        }
        // 未找到时取配置的类名或第一个非 ViewGroup 的视图
        val fallbackQueue = LinkedList<View>().apply { add(parent) }
        while (fallbackQueue.isNotEmpty()) {
            val view = fallbackQueue.poll()
            // Because && binds tighter than ||, this reads as (configured name matches) or (leaf
            // view).
            if (configClassName.isNotBlank() && view.javaClass.name == configClassName || view !is ViewGroup) {
                return view
            }
            for (i in 0 until view.childCount) {
                fallbackQueue.add(view.getChildAt(i))
            }
        }
        return null
    }

    /**
     * Does nothing, including leaving the lifecycle callbacks registered, unless the float view is
     * currently attached to a window.
     */
    fun restoreGameView(isOnActivityResumed: Boolean) {
        val floatViewParent = floatView.floatView.parent
        if (floatViewParent != null) {
            //移除floatView
            floatView.windowManager.removeViewImmediate(floatView.floatView)

            // 取出gameView
            gameView?.let { gView ->
                try {
                    // Gives the view back its saved layout params before it is re-added to its
                    // original parent.
                    gView.layoutParams =
                        floatView.gameViewLayoutParams
                    floatView.containerFl.removeView(gView)
                    // unregisterReceiver throws IllegalArgumentException if the receiver is not
                    // registered; the catch keeps the restore going.
                    floatView
                        .context
                        .unregisterReceiver(floatView.finishBroadcastReceiver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // 清理floatView
                if (floatView.floatView.parent != null) {
                    // Second removal for the case where the float view still has a parent after
                    // removeViewImmediate.
                    try {
                        (floatView.floatView.parent as ViewGroup).removeView(floatView.floatView)
                    } catch (e: Exception) {
                        LogUtils.e(Log.getStackTraceString(e))
                    }
                }

                // 放进gameViewParent
                if (gameViewParent != null) {
                    // Reinserts at the saved index.
                    gameViewParent!!.addView(gView, gameViewIndex)
                    // 清理hook
                    if (gView is SurfaceView && gView !is GLSurfaceView) {
                        // The first flagged item undoes every recorded hook and clears the list,
                        // so later flagged items find nothing left to undo.
                        PipConfigHolder.INSTANCE.getHookItems().forEach { item ->
                            if (item?.isHookSurfaceView == true) {
                                try {
                                    SurfaceHookManager.unhooks.forEach { it.unhook() }
                                } catch (e: Exception) {
                                    LogUtils.e(Log.getStackTraceString(e))
                                } finally {
                                    SurfaceHookManager.unhooks.clear()
                                }
                            }
                        }
                        // Tells the original parent it lost focus and pauses it, but only if those
                        // methods are declared on the parent's own class.
                        invokeWindowFocusChanged(gameViewParent!!, false)
                        invokeNoArgMethod(gameViewParent!!, "pause")
                    }
                    // Resumes pass true and skip this block; other callers also pause the game
                    // view by its type and run the configured pause methods.
                    if (!isOnActivityResumed) {
                        when (gView) {
                            is GLSurfaceView -> {
                                gView.onPause()
                                Log.d("iichen", ">>>>>>>>>>>> ${gView} invokeGameViewOnPause GLSurfaceView")
                            }
                            is WebView -> {
                                gView.onPause()
                                Log.d("iichen", ">>>>>>>>>>>> ${gView} invokeGameViewOnPause WebView")
                            }
                            else -> {
                                invokeNoArgMethod(gView, "onPause")
                                Log.d("iichen", ">>>>>>>>>>>> ${gView} invokeGameViewOnPause Other")
                            }
                        }
                        try {
                            if (gameView != null) {
                                // The !! throws if there are no pause items; the catch logs it.
                                invokeConfigMethods(PipConfigHolder.INSTANCE.getPauseItems()!!)
                            }
                        } catch (e: Exception) {
                            Log.d(
                                "iichen",
                                ">>>>>>>>>>>>执行 getInvokeMethodsOnPause Exception 异常 ${e.message}"
                            )
                        }

                    }
                }
            }
            // Ends the float session's lifecycle listening.
            GmLifecycleUtils.application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    /**
     * Maps lower-case config type names to primitive classes (Int::class.java is int), with
     * "string" mapping to String; the match is case-sensitive, so "Int" gives null, and the caller
     * then uses Void, which makes the method lookup fail.
     */
    private fun getClassFromTypeName(typeName: String): Class<*>? {
        Log.d("iichen", ">>>>>>>>>>>> getClassFromTypeName $typeName")
        return when (typeName) {
            "double" -> Double::class.java
            "string" -> String::class.java
            "int" -> Int::class.java
            "byte" -> Byte::class.java
            "char" -> Char::class.java
            "long" -> Long::class.java
            "bool", "boolean" -> Boolean::class.java
            "float" -> Float::class.java
            "short" -> Short::class.java
            else -> null
        }
    }

    /**
     * Parses the config text into the given type; a failed numeric parse yields null, and a null
     * passed for a primitive parameter makes invoke throw, which the caller catches. toBoolean is
     * true only for "true", ignoring case, and an empty string gives a null Char.
     */
    private fun convertArgValue(clazz: Class<*>, value: String): Any? {
        return when (clazz) {
            Int::class.java, Int::class.javaObjectType -> value.toIntOrNull()
            Boolean::class.java, Boolean::class.javaObjectType -> value.toBoolean()
            Float::class.java, Float::class.javaObjectType -> value.toFloatOrNull()
            Double::class.java, Double::class.javaObjectType -> value.toDoubleOrNull()
            Long::class.java, Long::class.javaObjectType -> value.toLongOrNull()
            Short::class.java, Short::class.javaObjectType -> value.toShortOrNull()
            Byte::class.java, Byte::class.javaObjectType -> value.toByteOrNull()
            Char::class.java -> value.firstOrNull()
            String::class.java -> value
            else -> value
        }
    }

    /**
     * Resume counterpart of the pause-item call in restoreGameView; resumeView schedules it after
     * the configured delay.
     */
    private fun invokeConfigOnResume() {
        try {
            if (gameView != null) {
                invokeConfigMethods(PipConfigHolder.INSTANCE.getResumeItems()!!)
            }
        } catch (e: Exception) {
            Log.d("iichen", ">>>>>>>>>>>>执行 invokeMethodByConfigOnResume Exception 异常 ${e.message}")
        }
    }

    /**
     * Finds only methods declared on the exact runtime class, not inherited ones; returns the
     * result, or null for void methods and the three caught failures, while any other exception
     * propagates.
     */
    fun invokeNoArgMethod(view: View, methodName: String): Any? {
        Log.d("iichen", ">>>>>>>>>>>> $view 执行invokeMethod  $methodName invokeMethod")
        try {
            val declaredMethod = view.javaClass.getDeclaredMethod(methodName)
            declaredMethod.isAccessible = true
            if (declaredMethod.returnType == Void.TYPE) {
                declaredMethod.invoke(view)
                return null
            }
            return declaredMethod.invoke(view)
        } catch (e: NoSuchMethodException) {
            Log.d("iichen", ">>>>>>>>>>>>执行$methodName NoSuchMethodException 异常 ${e.message}")
        } catch (e: IllegalAccessException) {
            Log.d("iichen", ">>>>>>>>>>>>执行$methodName IllegalAccessException 异常 ${e.message}")
        } catch (e: InvocationTargetException) {
            Log.d("iichen", ">>>>>>>>>>>>执行$methodName InvocationTargetException 异常 ${e.message}")
        }
        return null
    }

    /**
     * Same lookup rules as invokeNoArgMethod, for a windowFocusChanged method taking a primitive
     * boolean.
     */
    fun invokeWindowFocusChanged(view: View, hasFocus: Boolean): Any? {
        Log.d("iichen", ">>>>>>>>>>>> $view windowFocusChanged invokeMethod")
        try {
            val declaredMethod = view.javaClass.getDeclaredMethod("windowFocusChanged", Boolean::class.java)
            declaredMethod.isAccessible = true
            if (declaredMethod.returnType == Void.TYPE) {
                declaredMethod.invoke(view, hasFocus)
                return null
            }
            return declaredMethod.invoke(view, hasFocus)
        } catch (e: NoSuchMethodException) {
            Log.d("iichen", ">>>>>>>>>>>>执行windowFocusChanged NoSuchMethodException 异常 ${e.message}")
        } catch (e: IllegalAccessException) {
            Log.d("iichen", ">>>>>>>>>>>>执行windowFocusChanged IllegalAccessException 异常 ${e.message}")
        } catch (e: InvocationTargetException) {
            Log.d("iichen", ">>>>>>>>>>>>执行windowFocusChanged InvocationTargetException 异常 ${e.message}")
        }
        return null
    }

    // 按配置通过反射调用游戏视图（或配置指定的子视图）上的方法
    @SuppressLint("PrivateApi")
    fun invokeConfigMethods(list: ArrayList<GmSpacePipConfigItem>) {
        // Runs each config item against the current game view; nothing happens when no view has
        // been floated.
        try {
            val view = gameView
            if (view != null) {
                val invokeByConfig = { method: String, config: GmSpacePipConfigItem ->
                    try {
                        // Type names are split on ";" with empty pieces dropped, so "int;;bool"
                        // gives [int, bool].
                        val paramTypeNames = (config.invokeMethodPramsType ?: "")
                            .split(";")
                            .filter { it.isNotEmpty() }
                        val paramTypes: Array<Class<*>> = if (paramTypeNames.isEmpty()) {
                            arrayOf()
                        } else {
                            paramTypeNames.map<String, Class<*>> {
                                getClassFromTypeName(it) ?: Void::class.java
                            }.toTypedArray()
                        }
                        val argValues = (config.invokeMethodArgs ?: "")
                            .split(";")
                            .filter { it.isNotEmpty() }
                        // Each argument is converted with the type at the same position; types
                        // "int;bool" with args "5;true" give (5, true) for method(int, boolean),
                        // and an argument with no matching type makes the index lookup throw.
                        val args: Array<Any?> = if (argValues.isEmpty() || paramTypes.isEmpty()) {
                            arrayOf()
                        } else {
                            argValues.mapIndexed { index, value ->
                                convertArgValue(paramTypes[index], value)
                            }.toTypedArray()
                        }
                        val target = config.invokeMethodTarget
                        // A blank target, or one naming the game view's own class, uses the game
                        // view; otherwise a descendant of the original parent with that class name
                        // is used, falling back to the game view.
                        val targetView = if (!target.isNullOrBlank() && view.javaClass.name != target) {
                            ViewFinder.findViewByClassName(gameViewParent!!, target) ?: view
                        } else {
                            view
                        }
                        val clazz = targetView.javaClass
                        Log.d("iichen", ">>>>>>>>>>>>>>>>>>>>>findInvokeMatchingView $targetView $clazz")
                        val declaredMethod: Method
                        val invokeArgs: Array<Any?>
                        // With no parameter types the zero-argument overload is used, and any
                        // configured args are ignored.
                        if (paramTypes.isEmpty()) {
                            declaredMethod = clazz.getDeclaredMethod(method)
                            declaredMethod.isAccessible = true
                            invokeArgs = arrayOf()
                        } else {
                            declaredMethod = clazz.getDeclaredMethod(method, *paramTypes)
                            declaredMethod.isAccessible = true
                            invokeArgs = args
                        }
                        declaredMethod.invoke(targetView, *invokeArgs)
                    } catch (e: Exception) {
                        Log.d("iichen", ">>>>>>>>>>>>执行 handleInvokeMethodByConfig func 异常 ${e.message}")
                    }
                }
                // Each item has its own try, so one failing call does not stop the rest; a missing
                // method name becomes "", whose lookup fails and is logged.
                for (item in list) {
                    LogUtils.d("iichen", ">>>>>>>>>>>>config ${item.invokeMethodName}")
                    invokeByConfig(item.invokeMethodName ?: "", item)
                }
            }
        } catch (e: Exception) {
            Log.d("iichen", ">>>>>>>>>>>>执行 handleInvokeMethodByConfig Exception 异常 ${e.message}")
        }
    }

    /**
     * After a grant, the pending entry is retried with the activity stored by enterPip.
     */
    override fun onOverlayPermissionResult(granted: Boolean) {
        if (granted) {
            this.activity?.let {
                enterPip(it)
            }
        } else {
            ToastUtils.show("开启画中画需要相应悬浮窗权限，请打开后重试~")
        }
    }

    /**
     * These callbacks are application-wide, so the resume of any activity brings the game view
     * back.
     */
    override fun onActivityResumed(activity: Activity) {
        restoreGameView(true)
        floatView.onActivityResumed()
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Clears the callback after running it so it fires only once.
     */
    override fun onActivityStopped(activity: Activity) {
        onStopCallback?.invoke()
        onStopCallback = null
        floatView.onActivityStopped()
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    /**
     * Drops pending float-view messages and stops its timer when any activity is destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {
        floatView.handler.removeCallbacksAndMessages(null)
        floatView.timer.cancel()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    fun View.resumeView() {
        Log.d("iichen", ">>>>>>>>>>>> ${this} invokeGameViewOnResume invokeMethod")
        // Delay comes from the first matching delayResume entry and defaults to 300 ms; the
        // configured resume methods always run after it.
        val timeMillis = PipConfigHolder.INSTANCE.pipConfig?.delayResume?.firstOrNull {
            Build.VERSION.SDK_INT.toString() == it.targetVersion || it.targetVersion.isEmpty()
        }?.timeMillis ?: 300L
        Handler(Looper.getMainLooper()).postDelayed({
            invokeConfigOnResume()
        }, timeMillis)
        when (this) {
            is SurfaceView -> {
                if (this is GLSurfaceView) {
                    // Only GLSurfaceView waits for the delay; a plain SurfaceView and its parent
                    // get focus and resume immediately below.
                    Handler(Looper.getMainLooper()).postDelayed({
                        onResume()
                    }, timeMillis)
                } else {
                    gameViewParent?.let {
                        invokeWindowFocusChanged(it, true)
                        invokeNoArgMethod(it, "resume")
                    }
                    invokeNoArgMethod(this, "resume")
                }
            }

            is WebView -> onResume()
            else -> {
                if (ViewFinder.isTencentWebView(this)) {
                    // Walks up the superclass chain to the Tencent WebView base class, found
                    // through the view's own class loader, so that its declared onResume can be
                    // called even when a subclass does not redeclare it.
                    var clazz: Class<*>? = this.javaClass
                    while (clazz != null) {
                        // Loads without initializing and looks the class up again on every pass of
                        // the loop.
                        if (clazz == Class.forName(
                                "com.tencent.smtt.sdk.WebView",
                                false,
                                this.javaClass.classLoader
                            )
                        ) {
                            break
                        }
                        clazz = clazz.superclass
                    }

                    // If the base class is never reached, clazz ends as null and no onResume is
                    // called.
                    clazz?.let {
                        val method = it.getDeclaredMethod("onResume")
                        method.isAccessible = true
                        method.invoke(this)
                    }
                } else {
                    invokeNoArgMethod(this, "onResume")
                }
            }
        }
    }
}
