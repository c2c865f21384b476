/*
 * Pairs a name with a URL; both are required and can't be null.
 */
package com.altatix.findbugs.run

data class SignInNeeded(val name: String, val url: String)
