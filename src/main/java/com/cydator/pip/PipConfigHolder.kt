package com.cydator.pip

import android.os.Build
import com.cydator.sdk.feature.model.GmSpacePipConfig
import com.cydator.sdk.feature.model.GmSpacePipConfigItem

class PipConfigHolder {

    /**
     * Null until the host hands in the game's config.
     */
    var pipConfig: GmSpacePipConfig? = null

    fun getTargetClassName(): String = pipConfig?.targetClassName?.firstOrNull { it.isForDevice() }?.targetClassName ?: ""

    fun isNeedFixedSize(): Boolean = pipConfig?.fixedSize?.firstOrNull { it.isForDevice() }?.isNeedFixedSize ?: false

    fun getHookItems(): List<GmSpacePipConfigItem?> = forDevice(pipConfig?.hookSurfaceView) ?: emptyList()

    fun getPauseItems(): ArrayList<GmSpacePipConfigItem>? = forDevice(pipConfig?.pauseMethods)

    fun getResumeItems(): ArrayList<GmSpacePipConfigItem>? = forDevice(pipConfig?.resumeMethods)

    // A single value comes from the first entry for this device, a list takes every such entry.
    private fun GmSpacePipConfigItem.isForDevice() =
        Build.VERSION.SDK_INT.toString() == targetVersion || targetVersion.isEmpty()

    private fun forDevice(items: List<GmSpacePipConfigItem>?) = items?.filterTo(ArrayList()) { it.isForDevice() }

    companion object {
        val INSTANCE = PipConfigHolder()
    }
}
