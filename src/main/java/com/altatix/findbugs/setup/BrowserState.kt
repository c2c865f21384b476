package com.altatix.findbugs.setup

/**
 * The Chrome binary and the matching driver that were found. Either can be null.
 */
data class BrowserState(val browser: String?, val driver: String?)
