// Stand-in for the Pine hook engine's callback type (see stubs/top/canyie/pine/Pine.kt).
package top.canyie.pine.callback

import top.canyie.pine.Pine
import java.lang.reflect.Member

open class MethodHook {

    class Unhook(private val member: Member) {

        fun unhook() {
            Pine.hooked.remove(member)
        }
    }
}

/**
 * A hook that replaces the method's body.
 */
class MethodReplacement : MethodHook() {

    companion object {
        @JvmField
        val DO_NOTHING = MethodReplacement()
    }
}
