/*
 * Names the published SHACL shapes and ontologies that ship as Turtle resources under
 * /published, groups them into the default lists the C4 converters validate against, and loads
 * one of them from the classpath into an RDF4J model.
 */
package archi.linked.converter.core.validation

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

/**
 * The published shapes and ontologies bundled with the converters.
 */
object PublishedAssets {

    /**
     * One published Turtle file: its [name], which the validate command accepts as a shape
     * token, and the classpath [resource] it is read from.
     */
    data class Asset(val name: String, val resource: String)

    /** The C4, Structurizr-overlay and decision shapes. */
    val C4_DEFAULT_SHAPES: List<Asset> = listOf(
        Asset("c4-shapes", "/published/shapes/c4-shapes.ttl"),
        Asset("structurizr-shapes", "/published/shapes/structurizr-shapes.ttl"),
        Asset("decision-shapes", "/published/shapes/decision-shapes.ttl"),
    )

    /** The core, C4, Structurizr-overlay and decision ontologies, for their class hierarchies. */
    val C4_DEFAULT_ONTOLOGIES: List<Asset> = listOf(
        Asset("core", "/published/ontologies/core.ttl"),
        Asset("c4", "/published/ontologies/c4.ttl"),
        Asset("structurizr", "/published/ontologies/structurizr.ttl"),
        Asset("decisions", "/published/ontologies/decisions.ttl"),
    )

    /** Parses [asset]'s Turtle from the classpath; a missing resource is an error. */
    fun load(asset: Asset): Model =
        (PublishedAssets::class.java.getResourceAsStream(asset.resource)
            ?: error("Published asset '${asset.name}' not found on the classpath: ${asset.resource}"))
            .use { Rio.parse(it, "", RDFFormat.TURTLE) }
}
