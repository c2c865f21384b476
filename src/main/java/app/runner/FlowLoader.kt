package app.runner

import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.suite.FlowHeader
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.suite.TestFlow
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Loads and parses the flows a project declares, across both flow engines. */
object FlowLoader {
    /**
     * 512 * 1024 = 524288 bytes.
     */
    private const val MAX_FILE_BYTES = 512 * 1024
    private val PLAYWRIGHT_DIR = ".playwright"
    private val PLAYWRIGHT_MAX_DEPTH = 6
    private val MAESTRO_DIR = ".maestro"
    private val MAESTRO_MAX_DEPTH = 6
    /** Most `session:` links followed while resolving a spec's by-hand label. */
    private val SESSION_CHAIN_MAX_HOPS = 4

    /** Flows with their on-disk creation timestamps, read off the IO pool. */
    suspend fun loadFlows(root: Path): List<TestFlow> =
        runInterruptible(Dispatchers.IO) { withCreationTimes(root) }

    /** Discovers the flows of both engines and stamps their creation times. Call off the IO pool (it stats files). */
    private fun withCreationTimes(root: Path): List<TestFlow> =
        (findMaestroFlows(root) + findPlaywrightFlows(root)).map {
            // Flow paths are relative to root, so they are resolved again before stat.
            it.copy(addedAt = creationTimeMillis(root.resolve(it.path)))
        }

    /** Adds to each flow the evidence the store holds for its path. */
    suspend fun attachEvidence(
        root: Path,
        store: RunStore,
    ): List<TestFlow> {
        // Flows whose path has no entry in the store get null evidence.
        val byFlow = store.latestRunsByFlow(root)
        return loadFlows(root).map { flow ->
            flow.copy(last = byFlow[flow.path])
        }
    }

    /**
     * Every Playwright spec under `.playwright/` with a parseable header that declares a `url:`,
     * discovered recursively.
     */
    private fun findPlaywrightFlows(root: Path): List<TestFlow> {
        val base = root.resolve(PLAYWRIGHT_DIR)
        if (!Files.isDirectory(base)) {
            return emptyList()
        }
        // use() closes the walk's directory handles. toList() collects the paths before that
        // happens, and sorting keeps the order stable between runs.
        return Files
            .walk(base, PLAYWRIGHT_MAX_DEPTH)
            .use { paths ->
                paths.filter { isPlaywrightSpec(it) }.sorted().toList()
            }.mapNotNull { file ->
                val relativePath = root.relativize(file).invariantSeparatorsPathString
                val text = readSpecFile(root, relativePath) ?: return@mapNotNull null
                val header = SpecHeader.parsePlaywrightHeader(text) ?: return@mapNotNull null
                val url = header.url ?: return@mapNotNull null
                // Everything after the first dot is dropped. For example, "login-flow__v2.spec.ts"
                // becomes "login-flow__v2" and then "login flow v2".
                val fallbackName = file.fileName.toString().substringBefore('.').replace(Regex("[-_]+"), " ").trim()
                TestFlow(
                    path = relativePath,
                    name = header.name ?: fallbackName,
                    platform = "web",
                    target = url,
                    engine = WebEngine.PLAYWRIGHT.id,
                    // A valid by-hand label in the spec's own `session:` marks the flow as by-hand.
                    signIn = header.session
                        ?.let(ByHandMarker::extractByHandLabel)
                        ?.takeIf(ByHandMarker::isValidLabel),
                    scenario = header.scenario,
                    expected = header.expected,
                    // Keyed by the declared URL and, when the `session:` chain reaches one, the by-hand label.
                    needs = listOfNotNull(
                        CacheKeys.addressKey(url),
                        resolveByHandLabel(root, relativePath, header)?.let(CacheKeys::signInKey),
                    ),
                )
            }
    }

    /**
     * Follows a spec's `session:` links, each resolved against the directory of the spec that names it
     * (`.playwright` when there is none), until one is a by-hand label, and returns that label when it is
     * valid. Null when a link is missing, a linked spec is unreadable or has no header, the label is
     * invalid, or the chain is longer than [SESSION_CHAIN_MAX_HOPS].
     */
    private fun resolveByHandLabel(
        root: Path,
        startPath: String,
        header: SpecHeader,
    ): String? {
        var currentPath = startPath
        var session = header.session
        // At most four links are followed, so a cycle such as a spec naming itself, or two specs
        // naming each other, ends here with null.
        repeat(SESSION_CHAIN_MAX_HOPS) {
            val link = session ?: return null
            // A `by <label>` session IS the login: it terminates the chain here.
            val byHand = ByHandMarker.extractByHandLabel(link)
            if (byHand != null) {
                return if (ByHandMarker.isValidLabel(byHand)) byHand else null
            }
            // A path with a single component has no parent, so such links resolve against
            // `.playwright`.
            val parent = Path.of(currentPath).parent ?: Path.of(PLAYWRIGHT_DIR)
            // normalize() collapses `..` segments. readSpecFile then refuses any link that climbs
            // out of root.
            currentPath = parent.resolve(link.trim()).normalize().invariantSeparatorsPathString
            session = readSpecFile(root, currentPath)?.let { SpecHeader.parsePlaywrightHeader(it) }?.session
        }
        return null
    }

    private fun isPlaywrightSpec(file: Path): Boolean =
        Files.isRegularFile(file) && SpecHeader.isTypeScriptFile(file.fileName.toString())

    /**
     * Reads a file's raw text from [relativePath] under [root], or null when it resolves outside the
     * project, is larger than 512 KiB, or cannot be read.
     */
    fun readSpecFile(
        root: Path,
        relativePath: String,
    ): String? {
        // resolve() can throw on a malformed path string, and that case counts as unreadable.
        val file = runCatching { root.resolve(relativePath).normalize() }.getOrNull() ?: return null
        // This check runs after normalize(), so `../x` is compared with its `..` already applied
        // and rejected when it leaves root.
        if (!file.startsWith(root)) return null
        return try {
            // The size check happens before reading, so oversized files are never loaded. A file
            // of exactly 524288 bytes is still read.
            if (Files.size(file) > MAX_FILE_BYTES) null else Files.readString(file)
        } catch (_: IOException) {
            null
        }
    }

    /**
     * The parsed header of one flow file, resolved by its project-relative [relativePath] and confined to
     * [root] - null when it is outside the project, unreadable, or too large.
     */
    fun findFlowHeader(
        root: Path,
        relativePath: String,
    ): FlowHeader? {
        // This is the same confinement as readSpecFile: a path leaving root after normalization
        // yields null.
        val file = runCatching { root.resolve(relativePath).normalize() }.getOrNull() ?: return null
        return if (file.startsWith(root)) parseFlowHeader(file) else null
    }

    private fun parseFlowHeader(file: Path): FlowHeader? =
        try {
            if (Files.size(file) > MAX_FILE_BYTES) {
                null
            } else {
                FlowHeader.parse(Files.readString(file))
            }
        } catch (_: IOException) {
            null
        }

    private fun findMaestroFlows(root: Path): List<TestFlow> {
        val base = root.resolve(MAESTRO_DIR)
        if (!Files.isDirectory(base)) {
            return emptyList()
        }
        return Files
            .walk(base, MAESTRO_MAX_DEPTH)
            .use { paths ->
                paths
                    .filter { it.isMaestroFlowFile() }
                    .sorted()
                    .toList()
            }.mapNotNull { p ->
                val header = parseFlowHeader(p) ?: return@mapNotNull null
                // A header without `platform:` excludes the file from the list.
                val platform = header.platform ?: return@mapNotNull null
                val rel = root.relativize(p).invariantSeparatorsPathString
                // nameWithoutExtension drops only the last extension, so "sign_up.yaml" becomes
                // "sign up".
                val title = header.name
                    ?: p.nameWithoutExtension.replace(Regex("[-_]+"), " ").trim()
                // Only a declared `url:` yields a key; `appId` is app identity, not a URL.
                val keys = listOfNotNull(header.url?.let(CacheKeys::addressKey))
                // requireNotNull throws when a header has neither `url:` nor `appId`. mapNotNull
                // does not catch that, so the exception escapes the whole scan.
                TestFlow(
                    path = rel,
                    name = title,
                    platform = platform,
                    target = requireNotNull(header.url ?: header.appId),
                    scenario = header.scenario,
                    expected = header.expected,
                    needs = keys,
                )
            }
    }

    /**
     * The extension comparison ignores case, so "flow.YML" matches.
     */
    private fun Path.isMaestroFlowFile(): Boolean =
        Files.isRegularFile(this) && extension.lowercase(Locale.ROOT) in setOf("yaml", "yml")

    /** A file's creation-time instant (epoch ms), or null where the filesystem does not expose one. */
    private fun creationTimeMillis(path: Path): Long? = try {
        // An IOException while reading attributes yields null instead of failing the load.
        Files.readAttributes(path, BasicFileAttributes::class.java).creationTime().toMillis()
    } catch (_: IOException) {
        null
    }
}
