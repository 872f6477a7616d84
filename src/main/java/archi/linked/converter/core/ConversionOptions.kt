/*
 * The options every Linked.Archi converter shares: where the input came from, the base IRI and
 * model id the IRIs are minted under, the core and core-vis namespaces, and the type mapping.
 */
package archi.linked.converter.core

import java.io.File

/**
 * The core's own conversion options, as the base emitter reads them.
 */
data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String,
    val nsCoreVis: String,
    val typeMapping: TypeMapping,
)
