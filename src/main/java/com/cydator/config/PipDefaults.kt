package com.cydator.config

object PipDefaults {

    /**
     * Parent class names that findTargetView always skips, after the configured ones.
     */
    val EXCLUDE_VIEW_PARENT_NAMES: List<String> = emptyList()
}
