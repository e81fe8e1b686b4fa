package com.cydator.sdk.feature.model

/**
 * A game's PiP config, handed in by the host.
 */
data class GmSpacePipConfig(
    val pipMode: List<GmSpacePipConfigItem>? = null,
    val webScale: List<GmSpacePipConfigItem>? = null,
    val excludeViewParent: List<GmSpacePipConfigItem>? = null,
    val delayResume: List<GmSpacePipConfigItem>? = null,
    val targetClassName: List<GmSpacePipConfigItem>? = null,
    val fixedSize: List<GmSpacePipConfigItem>? = null,
    val hookSurfaceView: List<GmSpacePipConfigItem>? = null,
    val pauseMethods: List<GmSpacePipConfigItem>? = null,
    val resumeMethods: List<GmSpacePipConfigItem>? = null
)
