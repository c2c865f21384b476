package com.altatix.findbugs.signin

/** A completed sign-in and the session name it produced. */
data class SignInKept(val name: String, val session: String)
