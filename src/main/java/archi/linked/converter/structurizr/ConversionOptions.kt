package archi.linked.converter.structurizr

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.TypeMapping
import java.io.File

/**
 * Options controlling the conversion.
 */
data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String = "https://meta.linked.archi/core#",
    val nsCoreVis: String = "https://meta.linked.archi/core-vis#",
    val typeMapping: TypeMapping = TypeMapping.EMPTY,
    val emitSkosLabels: Boolean = true,
    val labelLanguage: String = "en",
    val emitIdentifiers: Boolean = true,
    val emitDirectRelTriples: Boolean = true,
    /** Whether to include view triples. */
    val includeViews: Boolean = true,
    /** Namespace for C4-viewpoint vocabulary. */
    val nsC4Viewpoints: String = "https://meta.linked.archi/c4/viewpoints#",
    /** Namespace for Structurizr-only vocabulary. */
    val nsStructurizr: String = StructurizrVocabulary.NS_STRUCTURIZR,
    /** Optional vocabulary base IRI; `null` when unset. */
    val nsVocab: String? = null,
    /** Optional namespace for the derived `core:globalId` layer; `null` when unset. */
    val nsGlobalId: String? = null,
    /** When true, subject IRIs are also derived from each Structurizr DSL `identifier`. */
    val iriFromDslIdentifier: Boolean = false,
    /** Optional run provenance; `null` when not emitted. */
    val runProvenance: ConversionProvenance.Run? = null,
)
