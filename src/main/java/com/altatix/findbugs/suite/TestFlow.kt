package com.altatix.findbugs.suite

import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.run.RunEvidence

/** One saved test flow in the suite. [path] is the path of the flow file. */
data class TestFlow(
    val path: String,
    val name: String,
    val platform: String,
    val target: String,
    val last: RunEvidence? = null,
    /** Engine id; defaults to [WebEngine.MAESTRO]. */
    val engine: String = WebEngine.MAESTRO.id,
    /** Sign-in provider for this flow; null = no sign-in. */
    val signIn: String? = null,
    /** When the flow was saved. Null = unknown. */
    val addedAt: Long? = null,
    /**
     * What the spec asks this flow to be run against and what a passing run is expected
     * to prove. Metadata only; null when not given.
     */
    val scenario: String? = null,
    val expected: String? = null,
    /** Variable keys the spec references; empty when there are none. */
    val needs: List<String> = emptyList(),
)
