package com.cydator.surface

import android.opengl.GLSurfaceView
import com.cydator.log.LogUtils
import top.canyie.pine.Pine
import top.canyie.pine.callback.MethodHook
import top.canyie.pine.callback.MethodReplacement

/**
 * Keeps a game's surface alive while it is moved into the float window, by hooking the methods
 * that would end or pause it.
 */
object SurfaceHookManager {

    /**
     * Handles of the hooks now in force; PipController unhooks and clears them on restore.
     */
    val unhooks = mutableListOf<MethodHook.Unhook>()

    private var prepared = false

    /**
     * Hooks every method of hookClassName (viewClass where blank) named in hookMethods
     * (';'-separated) to do nothing. An unknown class or method is logged and skipped.
     */
    fun hookSurfaceView(viewClass: Class<*>, hookClassName: String?, hookMethods: String?) {
        val clazz = try {
            if (hookClassName.isNullOrBlank()) viewClass else Class.forName(hookClassName, false, viewClass.classLoader)
        } catch (e: ClassNotFoundException) {
            LogUtils.e("hookSurfaceView: no class $hookClassName")
            return
        }
        (hookMethods ?: "").split(";").filter { it.isNotEmpty() }.forEach { name ->
            val methods = clazz.declaredMethods.filter { it.name == name }
            if (methods.isEmpty()) LogUtils.e("hookSurfaceView: no method ${clazz.name}.$name")
            methods.forEach { unhooks.add(Pine.hook(it, MethodReplacement.DO_NOTHING)) }
        }
    }

    /**
     * Leaving its old parent must not end a GLSurfaceView's GL thread. Hooks once.
     */
    fun prepare() {
        if (prepared) return
        prepared = true
        Pine.hook(GLSurfaceView::class.java.getDeclaredMethod("onDetachedFromWindow"), MethodReplacement.DO_NOTHING)
    }
}
