package com.altatix.findbugs

import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.RunnerProposal
import com.altatix.findbugs.signin.SignInRequest
import com.altatix.findbugs.step.FlowStep

/**
 * One event of a check. Its [type] is one of the kinds named in the companion; a kind
 * carries only the fields it needs, the rest stay null or empty.
 */
data class CheckEvent(
	val type: String,
	val run: String? = null,
	val flow: String? = null,
	val platform: String? = null,
	val device: String? = null,
	val text: String? = null,
	val status: CheckStatus? = null,
	val error: String? = null,
	val failures: List<String> = emptyList(),
	val picture: String? = null,
	val pictures: List<String> = emptyList(),
	val evidence: RunEvidence? = null,
	val issue: BugIssue? = null,
	val id: String? = null,
	val proposal: RunnerProposal? = null,
	val signIn: SignInRequest? = null,
	val frame: Int? = null,
	val steps: List<FlowStep> = emptyList(),
	val hunt: Hunt? = null,
) {
	/** The kinds of event. */
	companion object {
		/**
		 * Each value is the text stored in [type], not just a name; changing one means events made
		 * with the old text no longer match its kind.
		 */
		const val RUN = "run"
		const val OUTPUT = "output"
		const val SCREEN = "screen"
		const val RESULT = "result"
		const val STOPPED = "stopped"
		const val RUNNING = "running"
		const val STEPS = "steps"
		const val ISSUE = "issue"
		const val DISMISSED = "dismissed"
		const val PROPOSAL = "proposal"
		/**
		 * The only kind whose text differs from its constant's name beyond case: a hyphen, not an
		 * underscore.
		 */
		const val SIGN_IN = "sign-in"
		const val ANSWERED = "answered"
		const val HUNT = "hunt"
		const val KNOWLEDGE = "knowledge"
	}
}
