package app.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.findbugs.runner.AppRunner
import java.nio.file.Path

/**
 * Reads project folders for runnable setups, matches the name an agent asks for, and
 * turns what the service reports into [AppRunner] answers.
 */
class RunnerResolver(private val service: RunClient) {

    suspend fun loadRunners(path: Path): List<AppRunner> {
        val all = service.loadConfigurations(path)
        // The full list goes along so group rows can name their members.
        return all.map { toAppRunner(it, all) }
    }

    /**
     * Matches what the agent asked for to a setup by id or name. Anything that does
     * not match cleanly reads back the setups the folder does have.
     */
    suspend fun resolveRunner(path: Path, name: String): AppRunner {
        val (setup, all) = findResponse(path, name)
        return toAppRunner(setup, all)
    }

    suspend fun startRunners(path: Path, name: String): List<AppRunner> {
        val (setup, all) = findResponse(path, name)
        service.start(setup.id)
        return collectGroup(setup, all)
    }

    suspend fun restartRunners(path: Path, name: String): List<AppRunner> {
        val (setup, all) = findResponse(path, name)
        service.restart(setup.id)
        return collectGroup(setup, all)
    }

    private suspend fun findResponse(
        path: Path,
        name: String
    ): Pair<RunConfigurationResponse, List<RunConfigurationResponse>> {
        val all = service.loadConfigurations(path)
        // Ids must match exactly, but names ignore case. Two setups whose names differ only in
        // case match neither way and raise the listing error.
        val wanted = name.trim()
        // An exact id wins; otherwise the name must match exactly one setup.
        val setup = all.firstOrNull { it.id == wanted }
            ?: all.filter { it.definition.name.equals(wanted, ignoreCase = true) }.singleOrNull()
            ?: throw CheckException(
                HTTP_BAD_REQUEST,
                if (all.isEmpty())
                    "This folder has no saved runner. Start the app the way the project does."
                else
                    "No runner is named `$wanted`. The folder's runners: " +
                        all.joinToString { "`${it.definition.name}`" } + "."
            )
        return setup to all
    }

    private fun collectGroup(
        setup: RunConfigurationResponse,
        all: List<RunConfigurationResponse>
    ): List<AppRunner> {
        // The chosen setup comes first in this set so that it is returned with its members.
        // Results follow the folder's order, member ids the folder lacks are dropped, and
        // duplicates collapse.
        val ids = (listOf(setup.id) + setup.definition.launch.members).toSet()
        return all.filter { it.id in ids }.map { toAppRunner(it, all) }
    }

    private fun toAppRunner(
        setup: RunConfigurationResponse,
        all: List<RunConfigurationResponse>
    ): AppRunner {
        val launch = setup.definition.launch
        // Only runs without an end time count. A finished run never sets the state or the URL.
        val liveRuns = service.runs.value.filter { it.endedAt == null }
        val run = liveRuns.firstOrNull { it.configurationId == setup.id }
        val members = if (launch.mode == "group") {
            all.filter { it.id in launch.members }
        } else emptyList()
        val command = when {
            launch.mode == "group" ->
                "starts together: " + members.joinToString { it.definition.name }
            // A shell setup with no command shows an empty string.
            launch.mode == "shell" -> launch.command ?: ""
            else -> (listOfNotNull(launch.executable) + launch.args).joinToString(" ")
        }
        // A group without its own run takes the state of any running member.
        val state = run?.state
            ?: liveRuns.firstOrNull { r -> members.any { it.id == r.configurationId } }
                ?.state
            ?: "stopped"
        val runtime = if (launch.mode == "group") GROUP_RUNTIME else setup.definition.toolchain
        // A live run's URL takes precedence over the saved one.
        val url = run?.appUrl ?: setup.definition.appUrl
        return AppRunner(setup.id, setup.definition.name, command, state, url, runtime)
    }

    companion object {
        private const val HTTP_BAD_REQUEST = 400
        private const val GROUP_RUNTIME = "group"
    }
}
