/*
 * Supplies the Structurizr settings for the shared validate command: default shapes and ontologies
 * come from the PublishedAssets C4 lists, and two alias names map to one pair of element-label
 * shape IRIs. Shape tokens pass through expandShapeAliases, where "all" is replaced by every
 * default shape name and repeats are dropped.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.cli.BaseValidateCommand
import archi.linked.converter.core.validation.PublishedAssets

import picocli.CommandLine

/**
 * `validate` for the Structurizr converter. Validates against the published
 * C4 shapes and ontologies; `all` expands to every default C4 shape, and the
 * `element-labels` / `labels` aliases select the C4 and Structurizr
 * element-label shapes.
 */
@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate Structurizr Linked.Archi RDF against the published C4 and core SHACL shapes."],
)
class ValidateCommand : BaseValidateCommand() {

    override val converterId: String = "structurizr"

    override fun defaultShapeAssets(): List<PublishedAssets.Asset> = PublishedAssets.C4_DEFAULT_SHAPES
    override fun defaultOntologyAssets(): List<PublishedAssets.Asset> =
        PublishedAssets.C4_DEFAULT_ONTOLOGIES

    override fun shapeAliases(): Map<String, List<String>> {
        // Each entry joins a shapes namespace with a local name; both aliases share this one list,
        // so they select the same two shapes.
        val labels = listOf(
            C4_SHAPES_NS + "C4ElementLabelShape",
            STRUCTURIZR_SHAPES_NS + "StructurizrElementLabelShape",
        )
        return mapOf("element-labels" to labels, "labels" to labels)
    }

    /**
     * For example, ["all", X] where X is also a default shape name yields each default name once;
     * distinct keeps the first occurrence and the original order.
     */
    override fun expandShapeAliases(tokens: List<String>): List<String> =
        tokens.flatMap {
            when (it) {
                "all" -> PublishedAssets.C4_DEFAULT_SHAPES.map(PublishedAssets.Asset::name)
                else -> listOf(it)
            }
        }.distinct()

    /**
     * Private, so these shape namespaces are visible only inside this command.
     */
    private companion object {
        const val C4_SHAPES_NS = "https://meta.linked.archi/c4/shapes#"
        const val STRUCTURIZR_SHAPES_NS = "https://meta.linked.archi/c4/structurizr-shapes#"
    }
}
