/*
 * Declares the picocli root command structurizr2linkedarchi, which offers convert and validate
 * subcommands and reads its version through ManifestVersionProvider.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine.Command

@Command(
    name = "structurizr2linkedarchi",
    subcommands = [ConvertCommand::class, ValidateCommand::class],
    mixinStandardHelpOptions = true,
    versionProvider = ManifestVersionProvider::class,
    description = ["Converts Structurizr workspace JSON to Linked.Archi RDF (C4 ontology)."]
)
class App
