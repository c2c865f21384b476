/*
 * Checks StorageState's edits to a storage state file made of cookies and per-origin entries.
 * grantOrigins rewrites the file in place so that an origin's entry and cookies also cover local
 * origins with the same scheme and port, and returns the origins covered. shareStateWithOrigin
 * writes a copy for one more origin, or returns the source file when nothing is missing. The JSON
 * in the tests is written with single quotes that are swapped for double quotes.
 */
package app.runner

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class StorageStateTest {
    @TempDir
    lateinit var temp: Path

    private fun write(name: String, json: String) = Files.writeString(temp.resolve(name), json.replace('\'', '"'))

    /**
     * Compares parsed trees, so spacing and key order inside an object do not matter, but array
     * order does.
     */
    private fun assertJson(expected: String, file: Path) =
        assertEquals(Json.mapper.readTree(expected.replace('\'', '"')), Json.mapper.readTree(Files.readString(file)))

    @Test
    fun `granting copies the origin's entry and cookies onto its same-site local origins, and nothing else`() {
        val file = write("state.json", """{'cookies': [{'name': 'sid', 'domain': 'localhost', 'path': '/', 'value': 'new'},
            {'name': 'sid', 'domain': '127.0.0.1', 'value': 'old'}, {'name': 'other', 'domain': '127.0.0.1', 'value': 'keep'}],
            'origins': [{'origin': 'http://localhost:3000', 'v': 'new'}, {'origin': 'http://127.0.0.1:3000', 'v': 'old'},
            {'origin': 'http://127.0.0.1:4000', 'v': 'port'}, {'origin': 'https://127.0.0.1:3000', 'v': 'tls'}]}""")
        assertEquals(
            listOf("http://localhost:3000", "http://127.0.0.1:3000", "http://[::1]:3000"),
            StorageState.grantOrigins(file, "HTTP://LocalHost:3000/path", listOf("http://[::1]:3000", "http://127.0.0.1:5000", "http://example.com:3000")),
        )
        assertJson("""{'cookies': [{'name': 'sid', 'domain': 'localhost', 'path': '/', 'value': 'new'},
            {'name': 'other', 'domain': '127.0.0.1', 'value': 'keep'}, {'name': 'sid', 'domain': '127.0.0.1', 'path': '/', 'value': 'new'},
            {'name': 'sid', 'domain': '[::1]', 'path': '/', 'value': 'new'}],
            'origins': [{'origin': 'http://localhost:3000', 'v': 'new'}, {'origin': 'http://127.0.0.1:4000', 'v': 'port'},
            {'origin': 'https://127.0.0.1:3000', 'v': 'tls'}, {'origin': 'http://127.0.0.1:3000', 'v': 'new'}, {'origin': 'http://[::1]:3000', 'v': 'new'}]}""", file)

        val lone = write("lone.json", "{'origins': [{'origin': 'http://localhost:3000'}]}")
        // Port 4000 differs, so only the origin itself is returned.
        assertEquals(listOf("http://localhost:3000"), StorageState.grantOrigins(lone, "http://localhost:3000", listOf("http://localhost:4000")))
        assertEquals(emptyList(), StorageState.grantOrigins(lone, "http://example.com:3000"))
        // An unreadable file gives an empty list rather than an exception.
        assertEquals(emptyList(), StorageState.grantOrigins(write("bad.json", "not json"), "http://localhost:3000"))

        // The file has no entry for the granted origin.
        val unsigned = write("unsigned.json", "{'origins': [{'origin': 'http://127.0.0.1:3000', 'v': 'old'}]}")
        StorageState.grantOrigins(unsigned, "http://localhost:3000")
        // The file gains an empty cookies list, and the existing entry is left as it was.
        assertJson("{'cookies': [], 'origins': [{'origin': 'http://127.0.0.1:3000', 'v': 'old'}]}", unsigned)
    }

    @Test
    fun `sharing writes a copy with a sibling's entry and missing local cookies, or hands back the file when nothing is missing`() {
        val state = """{'cookies': [{'name': 'sid', 'domain': '.localhost', 'value': 'a'}, {'name': 'sid', 'domain': '127.0.0.1', 'value': 'b'},
            {'name': 'x', 'domain': 'example.com'}], 'origins': [{'origin': 'http://localhost:3000', 'v': 1}]}"""
        val file = write("state.json", state)
        val target = temp.resolve("out/shared.json")
        assertEquals(target, StorageState.shareStateWithOrigin(file, "http://[::1]:3000/", target))
        assertJson(state, file)
        assertJson("""{'cookies': [{'name': 'sid', 'domain': '.localhost', 'value': 'a'}, {'name': 'sid', 'domain': '127.0.0.1', 'value': 'b'},
            {'name': 'x', 'domain': 'example.com'}, {'name': 'sid', 'domain': '[::1]', 'value': 'a'}],
            'origins': [{'origin': 'http://localhost:3000', 'v': 1}, {'origin': 'http://[::1]:3000', 'v': 1}]}""", target)

        val unused = temp.resolve("unused.json")
        // The localhost origin already has its entry, so nothing is missing and the source is
        // returned.
        assertEquals(file, StorageState.shareStateWithOrigin(file, "http://localhost:3000", unused))
        // A file address is not a local web origin, so the source is returned too.
        assertEquals(file, StorageState.shareStateWithOrigin(file, "file:///x", unused))
        // In both cases the target is never written.
        assertFalse(Files.exists(unused))
    }
}
