package com.altatix.findbugs.signin

/**
 * A sign-in the tester is asked to resolve.
 *
 * @property id the request id.
 * @property name the session the sign-in will produce.
 * @property url the page to sign in on.
 */
data class SignInRequest(val id: String, val name: String, val url: String)
