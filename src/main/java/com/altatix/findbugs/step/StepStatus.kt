/*
 * Lists the statuses a step moves through: PENDING, then RUNNING, then a terminal status.
 */
package com.altatix.findbugs.step

enum class StepStatus {
    PENDING, RUNNING, COMPLETED, FAILED, WARNED, SKIPPED
}
