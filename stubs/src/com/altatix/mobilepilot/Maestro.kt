/*
 * Stand-in for the maker's mobile-test types: plain data.
 */
package com.altatix.mobilepilot

import com.altatix.client.response.RunResponse
import java.nio.file.Path

/** A flow or spec to run: a saved file of the folder, or text not saved yet. */
sealed interface MaestroFlow {
    data class File(val path: String) : MaestroFlow
    data class Draft(val source: String) : MaestroFlow
}

/** A started flow: its run, and where its JUnit report is written (inside the run's folder). */
data class MaestroRun(val run: RunResponse, val report: Path)

/** How far an install has got. */
data class InstallProgress(val phase: String, val bytes: Long, val total: Long?)
