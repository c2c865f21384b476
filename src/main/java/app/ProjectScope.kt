package app

import java.nio.file.Path

/** The folder a project run works in, and the test [files] named in it, by their paths from [root]. */
data class ProjectScope(val root: Path, val files: List<String>)
