package com.cydator.sdk.feature.model

/**
 * One entry of any list in [GmSpacePipConfig]. It applies where [targetVersion] equals the
 * device's SDK_INT, or is empty. Method names, types and args are ';'-separated.
 */
data class GmSpacePipConfigItem(
    val targetVersion: String = "",
    val pipMode: Int? = null,
    val scale: Int? = null,
    val timeMillis: Long? = null,
    val excludeViewParentClassName: String = "",
    val targetClassName: String? = null,
    val isNeedFixedSize: Boolean? = null,
    val hookClassName: String? = null,
    val hookMethods: String? = null,
    val isHookSurfaceView: Boolean? = null,
    val invokeMethodName: String? = null,
    val invokeMethodPramsType: String? = null,
    val invokeMethodArgs: String? = null,
    val invokeMethodTarget: String? = null
)
