/*
 * Holds what is recorded about one flow run as an immutable value; only status, device and flow
 * are required, and the rest default to null, false or empty lists. platform is derived from
 * engine and device on each read, not stored.
 */
package com.altatix.findbugs.run

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.step.FlowStep
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestTally

/** What one run found out. */
data class RunEvidence(
  val status: CheckStatus,
  val device: String?,
  val flow: String,
  val exitCode: Int? = null,
  val failures: List<String> = emptyList(),
  val report: String? = null,
  val log: String? = null,
  val error: String? = null,
  val id: String? = null,
  val root: String? = null,
  val pictures: List<String> = emptyList(),
  val startedAt: Long? = null,
  val endedAt: Long? = null,
  val runner: String? = null,
  val server: String? = null,
  val session: String? = null,
  val signedInAgain: Boolean = false,
  val steps: List<FlowStep> = emptyList(),
  val engine: Engine? = null,
  val command: String? = null,
  val check: String? = null,
  val framework: String? = null,
  val tally: TestTally? = null,
  val cases: List<TestCase> = emptyList(),
  val signIn: SignInNeeded? = null,
  val page: String? = null,
  val lacks: String? = null,
) {
  /**
   * The platform this ran on: [LOCAL] for a project run, "web" when there is no device,
   * otherwise "mobile".
   */
  val platform: String
    get() = when {
      // Checked first, so a project run is local even when a device is set, e.g. engine PROJECT
      // with device "x" gives "local".
      engine == Engine.PROJECT -> LOCAL
      // A null engine with no device also ends up here.
      device == null -> "web"
      else -> "mobile"
    }

  companion object {
    /**
     * Shared so callers can compare with the value platform returns for project runs.
     */
    const val LOCAL = "local"
  }
}
