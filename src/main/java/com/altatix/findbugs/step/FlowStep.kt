package com.altatix.findbugs.step

/**
 * One Maestro step as it appears in the flow YAML.
 *
 * @property line 1-based line number of the step's start in the source text.
 * @property status current state — see [StepStatus].
 */
data class FlowStep(
  val line: Int,
  val status: StepStatus,
)
