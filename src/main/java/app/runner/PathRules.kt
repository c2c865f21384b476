package app.runner

import java.util.Locale

/** Rules about the paths of an app's addresses. */
object PathRules {
    /** A path part of a sign-in page: `login`, `sign-in`, `auth`, `oauth2`, `callback` and the like. */
    private val SIGN_IN_PART = Regex(
        "login|log-in|logon|signin|sign-in|sign_in|signup|sign-up|register|sso|callback|" +
            "auth|authorize|authenticate|oauth|oauth2",
    )

    /**
     * True when [rawPath] is still a sign-in page, not the app itself: one of its parts, without
     * a file extension, is a sign-in word such as `/login`, `/auth/callback` or `/oauth2/authorize`.
     * A sign-in window at such a path has not reached the app yet.
     */
    fun isSignInPath(rawPath: String): Boolean =
        rawPath.lowercase(Locale.ROOT).split('/').any { SIGN_IN_PART.matches(it.substringBefore('.')) }
}
