// Stand-in for the Pine hook engine that a device build links (not served here). Hooking a method
// needs ART, so this intercepts no call: it only keeps the members hooked now, once per hook.
package top.canyie.pine

import top.canyie.pine.callback.MethodHook
import java.lang.reflect.Member

object Pine {

    val hooked: MutableList<Member> = mutableListOf()

    @JvmStatic
    fun hook(method: Member, callback: MethodHook): MethodHook.Unhook {
        hooked.add(method)
        return MethodHook.Unhook(method)
    }
}
