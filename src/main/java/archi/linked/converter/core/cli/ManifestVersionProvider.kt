/*
 * Reads the tool's version from the Implementation-Version the build writes into the jar manifest.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine.IVersionProvider
import picocli.CommandLine.Model.CommandSpec
import picocli.CommandLine.Spec

/**
 * `--version`: the root command's name and the manifest's Implementation-Version.
 */
class ManifestVersionProvider : IVersionProvider {
    @Spec
    lateinit var spec: CommandSpec

    override fun getVersion(): Array<String> =
        arrayOf("${spec.root().name()} ${javaClass.`package`?.implementationVersion ?: "(version unknown: not run from the built jar)"}")
}
