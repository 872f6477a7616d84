/*
 * Builds, once per instance, the fixed IRIs the Structurizr converter writes, each from a
 * ValueFactory plus a namespace and local name or a full IRI string, so callers share ready-made
 * values instead of minting them repeatedly. The constructor namespace arguments only move the C4
 * and Structurizr overlay terms; decision terms always use NS_ARCH_DECISION, and the Dublin Core
 * and schema.org terms are absolute. The companion object holds the namespace and prefix
 * constants, reserved property keys, and static helpers for decision states, documentation media
 * types and key checks, all usable without an instance.
 */
package archi.linked.converter.structurizr

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/**
 * Vocabulary IRIs the Structurizr converter uses, built against the given
 * RDF4J [ValueFactory]. The `c4:` classes and relationships come from the C4
 * ontology; only the Structurizr-specific overlay (`structurizr:DeploymentNode`, …)
 * uses the `structurizr:` namespace.
 */
class StructurizrVocabulary(
    vf: ValueFactory,
    nsC4: String = NS_C4,
    nsStructurizr: String = NS_STRUCTURIZR,
) {
    // C4 ontology
    val person: IRI = vf.createIRI(nsC4, "Person")
    val softwareSystem: IRI = vf.createIRI(nsC4, "SoftwareSystem")
    val container: IRI = vf.createIRI(nsC4, "Container")
    val component: IRI = vf.createIRI(nsC4, "Component")
    /**
     * Using is a class local name, while uses and qualifiedUsing are lower-case property names in
     * the same C4 namespace.
     */
    val using: IRI = vf.createIRI(nsC4, "Using")
    val uses: IRI = vf.createIRI(nsC4, "uses")
    val qualifiedUsing: IRI = vf.createIRI(nsC4, "qualifiedUsing")
    val technology: IRI = vf.createIRI(nsC4, "technology")
    // C4 containment relationships
    val hasContainer: IRI = vf.createIRI(nsC4, "hasContainer")
    val hasComponent: IRI = vf.createIRI(nsC4, "hasComponent")

    // Structurizr overlay
    val deploymentNode: IRI = vf.createIRI(nsStructurizr, "DeploymentNode")
    val infrastructureNode: IRI = vf.createIRI(nsStructurizr, "InfrastructureNode")
    val deployment: IRI = vf.createIRI(nsStructurizr, "Deployment")
    val deployedOn: IRI = vf.createIRI(nsStructurizr, "deployedOn")
    val qualifiedDeployment: IRI = vf.createIRI(nsStructurizr, "qualifiedDeployment")
    val instances: IRI = vf.createIRI(nsStructurizr, "instances")
    val environment: IRI = vf.createIRI(nsStructurizr, "environment")

    // Common predicates
    val dctIdentifier: IRI = vf.createIRI("http://purl.org/dc/terms/identifier")
    /**
     * These are complete IRI strings, so neither constructor namespace argument affects them.
     */
    val dctType: IRI = vf.createIRI("http://purl.org/dc/terms/type")
    val schemaAdditionalProperty: IRI = vf.createIRI("https://schema.org/additionalProperty")
    val schemaPropertyValue: IRI = vf.createIRI("https://schema.org/PropertyValue")
    val schemaName: IRI = vf.createIRI("https://schema.org/name")
    val schemaValue: IRI = vf.createIRI("https://schema.org/value")
    val schemaUrl: IRI = vf.createIRI("https://schema.org/url")
    val schemaPropertyId: IRI = vf.createIRI("https://schema.org/propertyID")

    // Documentation
    val schemaDescription: IRI = vf.createIRI("https://schema.org/description")
    val schemaSubjectOf: IRI = vf.createIRI("https://schema.org/subjectOf")
    val schemaCreativeWork: IRI = vf.createIRI("https://schema.org/CreativeWork")
    val schemaText: IRI = vf.createIRI("https://schema.org/text")
    val schemaEncodingFormat: IRI = vf.createIRI("https://schema.org/encodingFormat")
    val schemaPosition: IRI = vf.createIRI("https://schema.org/position")

    // Architecture decisions
    val decision: IRI = vf.createIRI(NS_ARCH_DECISION, "Decision")
    /**
     * Decision IRIs ignore both constructor arguments and always use the arch-decision namespace
     * constant.
     */
    val decisionStatePredicate: IRI = vf.createIRI(NS_ARCH_DECISION, "decisionState")
    val relatedConcept: IRI = vf.createIRI(NS_ARCH_DECISION, "relatedConcept")
    val relatedDecision: IRI = vf.createIRI(NS_ARCH_DECISION, "relatedDecision")
    val supersededBy: IRI = vf.createIRI(NS_ARCH_DECISION, "supersededBy")
    val replaces: IRI = vf.createIRI(NS_ARCH_DECISION, "replaces")
    val justificationDocument: IRI = vf.createIRI(NS_ARCH_DECISION, "justificationDocument")
    val dctDate: IRI = vf.createIRI("http://purl.org/dc/terms/date")

    /**
     * Built once per instance from DECISION_STATES, so lookups reuse the same IRI objects; for
     * example " Accepted " is normalised to "accepted" and finds the Accepted IRI in the
     * arch-decision namespace, while an unlisted token such as "draft" yields null.
     */
    private val decisionStates: Map<String, IRI> =
        DECISION_STATES.mapValues { (_, local) -> vf.createIRI(NS_ARCH_DECISION, local) }

    /** Decision-state IRI for the trimmed, lower-cased [token], or null if unknown. */
    fun decisionStateIri(token: String): IRI? = decisionStates[token.trim().lowercase()]

    /**
     * Holds values and helpers that need no ValueFactory, so other code can use them before or
     * without a vocabulary instance.
     */
    companion object {
        const val NS_C4 = "https://meta.linked.archi/c4/onto#"
        const val NS_STRUCTURIZR = "https://meta.linked.archi/c4/structurizr#"
        const val NS_ARCH_DECISION = "https://meta.linked.archi/arch-decision#"
        const val PREFIX_C4 = "c4"
        const val PREFIX_STRUCTURIZR = "structurizr"
        const val PREFIX_ARCH_DECISION = "ad"

        /** Property ID used for DSL perspectives. */
        const val PERSPECTIVE_PROPERTY_ID = "structurizr.perspective"

        /** DSL lower-case status token → Decision-State local name. */
        val DECISION_STATES: Map<String, String> = mapOf(
            "proposed" to "Proposed",
            "accepted" to "Accepted",
            "superseded" to "Superseded",
            "deprecated" to "Deprecated",
            "rejected" to "Rejected",
        )

        /** Key carrying the original DSL identifier. */
        const val DSL_IDENTIFIER = "structurizr.dsl.identifier"

        /** Reserved key for a global identifier. */
        const val GLOBAL_ID = "@id"

        /** Reserved key for an extra type. */
        const val EXTRA_TYPE = "@type"

        /** Keys the converter reserves. */
        val RESERVED_KEYS: Set<String> = setOf(DSL_IDENTIFIER, GLOBAL_ID, EXTRA_TYPE)

        /**
         * Media type for a DSL documentation `format` token, or null when
         * the format is neither `markdown` nor `asciidoc`.
         */
        fun mediaType(format: String?): String? = when (format?.trim()?.lowercase()) {
            "markdown" -> "text/markdown"
            "asciidoc" -> "text/asciidoc"
            else -> null
        }

        // A letter or underscore, followed by letters, digits, '_' or '-'.
        private val MINTABLE_KEY = Regex("^[A-Za-z_][A-Za-z0-9_-]*$")

        /**
         * Requires the whole key to match: "owner" and "_tag-2" pass, while "2x" and "a.b" fail,
         * so the dotted DSL_IDENTIFIER and the '@'-prefixed reserved keys are never mintable.
         */
        fun isMintableKey(key: String): Boolean = MINTABLE_KEY.matches(key)
    }
}
