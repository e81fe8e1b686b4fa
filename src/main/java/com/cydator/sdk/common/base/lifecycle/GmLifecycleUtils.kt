package com.cydator.sdk.common.base.lifecycle

import android.app.Application

object GmLifecycleUtils {

    /**
     * Set by the host at start-up, before PipController is used.
     */
    lateinit var application: Application
}
