package com.altatix.findbugs

import java.nio.file.Files
import java.nio.file.Path
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * One of the team's own skills, read from the front matter it carries.
 */
data class OwnSkill(
    /** The skill's name, in kebab case. */
    val name: String,
    /** The condition under which the agent reads the skill. */
    val description: String,
    /** The whole file, front matter and body. */
    val text: String
) {
    companion object {

        /** The largest skill file that is read, 512 KB. */
        private const val MAX_BYTES = 512 * 1024

        /** Reads a skill file and the name and description in its front matter. */
        fun loadSkill(path: Path): OwnSkill {
            require(
                Files.isRegularFile(path)
            ) { "There is no file at $path." }
            // Checked before reading, so an oversized file is refused without loading it into
            // memory.
            require(
                Files.size(path) <= MAX_BYTES
            ) { "$path is larger than a skill can be (512 KB)." }
            // With CRLF turned into LF, files saved with Windows line endings yield the same front
            // matter.
            val text = Files.readString(path).replace("\r\n", "\n")
            val front = FindBugsGuide.getSkillFrontMatter(text)
            require(
                front.isNotBlank()
            ) {
                "$path has no front matter: a skill starts with `---`, a `name` and a " +
                    "`description`, and `---`."
            }
            // SafeConstructor builds only plain maps, lists and scalars. Front matter that is not
            // a mapping gives null, so both fields below come out empty.
            val map = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(front) as? Map<*, *>
            val description = (map?.get("description") as? String)?.trim().orEmpty()
            // Without a name, the name of the skill's folder is used.
            val name: String =
                map?.get("name") as? String
                    ?: path.parent?.fileName?.toString()
                    ?: ""
            // Kebab case: lower-case letters and digits, joined by dashes.
            val slug =
                name
                    .trim()
                    .lowercase()
                    .replace(Regex("[^a-z0-9]+"), "-")
                    .trim('-')
            // "My Skill_v2" becomes "my-skill-v2"; a name made only of symbols becomes empty and
            // is refused here.
            require(slug.isNotEmpty()) { "$path has no `name` in its front matter." }
            require(
                description.isNotEmpty()
            ) {
                "$path has no `description` in its front matter: the agent reads a skill only " +
                    "when its description fits."
            }
            return OwnSkill(slug, description, text)
        }
    }
}
