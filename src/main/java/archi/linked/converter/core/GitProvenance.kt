/*
 * Finds where a file sits in the git repository that holds it, with the `git` command.
 */
package archi.linked.converter.core

import java.io.File
import java.util.concurrent.TimeUnit

object GitProvenance {
    /** A file at [path] inside the repository at [repository], as of [commit]. */
    data class Location(val repository: File, val path: String, val commit: String)

    /** Where [file] sits in its git repository at [commit]; null when it is in no repository. */
    fun locate(file: File, commit: String): Location? {
        val dir = file.absoluteFile.parentFile ?: return null
        val top = git(dir, "rev-parse", "--show-toplevel") ?: return null
        val repository = File(top).canonicalFile
        val path = file.canonicalFile.relativeTo(repository).invariantSeparatorsPath
        return Location(repository, path, commit)
    }

    /** The trimmed output of `git [args]` run in [dir], or null when git fails or is missing. */
    internal fun git(dir: File, vararg args: String): String? = try {
        val process = ProcessBuilder(listOf("git", "-C", dir.path) + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().readText().trim()
        if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) out else null
    } catch (e: java.io.IOException) {
        null
    }
}
