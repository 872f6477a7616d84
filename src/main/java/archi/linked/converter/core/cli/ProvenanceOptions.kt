/*
 * The run-provenance option a converter mixes into its convert command.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.GitProvenance

import java.io.File
import java.time.Instant

import picocli.CommandLine.Option

/**
 * `--run-provenance[=COMMIT]`: record the run, and the commit its sources are read at.
 */
class ProvenanceOptions {
    @Option(
        names = ["--run-provenance"], arity = "0..1", fallbackValue = "HEAD", paramLabel = "COMMIT",
        description = ["Record this run and the commit the input is read at (default: HEAD of the git repository holding the input), so what is derived from the input names its source file at that commit."],
    )
    /** The commit named by the user, or null when no run provenance is asked for. */
    var commit: String? = null

    /**
     * The run of [tool] over [input], or null unless run provenance is asked for. A commit
     * name git knows in the input's repository is resolved to its full id.
     */
    fun resolve(input: File, tool: String): ConversionProvenance.Run? {
        val named = commit ?: return null
        val dir = input.absoluteFile.parentFile
        val resolved = dir?.let { GitProvenance.git(it, "rev-parse", "--verify", "--quiet", "$named^{commit}") } ?: named
        return ConversionProvenance.Run(resolved, tool, Instant.now())
    }
}
