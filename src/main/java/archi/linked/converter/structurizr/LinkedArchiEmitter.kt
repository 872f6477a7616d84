/*
 * Converts a parsed Structurizr workspace into an RDF4J model spread over four named graphs: the
 * model graph holds the model node and its folders, the semantic graph holds concepts, the views
 * graph holds diagram nodes and links, and the provenance graph holds provenance. `emit` writes
 * elements first, because relationships and views look up the element IRIs and classes recorded
 * then. It then writes relationships, views, decisions and provenance, and ends with the reports.
 * Four per-run collections are filled while writing and read only by the report methods at the
 * end, so `emit` clears them first and reports only after all writing. Property maps go through
 * `emitProperties`, which either promotes a key to a predicate or falls back to `pair`; `pair`
 * records why, and `reportUnmintedKeys` reads that record.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.BaseLinkedArchiEmitter
import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.GitProvenance
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.LinkedArchiVocab
import archi.linked.converter.core.PartIri
import archi.linked.converter.core.ShapeRegistry
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.OWL
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD

/**
 * Linked Architecture emitter (RDF4J) for a Structurizr C4 model.
 *
 * Elements and relationships go to the semantic graph with the core's types
 * plus their C4 class, views go there too, and their nodes and links go to the
 * views graph. Decisions, documentation sections, perspectives and properties
 * are emitted alongside; what could not be typed or promoted is reported
 * through [report].
 */
class LinkedArchiEmitter(
    private val report: (String) -> Unit = {},
) : BaseLinkedArchiEmitter(notationSlug = "c4") {

    // Constants and pure helpers that need no emitter instance, so other code can call them
    // without running a conversion.
    companion object {
        /** The C4 ontology namespace. */
        const val C4_NS = StructurizrVocabulary.NS_C4

        /** The `--type-mapping` key that types every custom element. */
        const val CUSTOM_MAPPING_KEY = "custom"

        /** Marks a custom element that has no 'metadata' token. */
        private const val UNTYPED_CUSTOM = "\u0000none"

        /** The owner id the workspace's own documentation sections are minted under. */
        const val WORKSPACE_DOC_OWNER = "workspace"

        /**
         * The tags Structurizr stamps for its own bookkeeping. They are not the author's.
         */
        val STRUCTURAL_TAGS = setOf(
            "Element", "Person", "Software System", "Container", "Component",
            "Deployment Node", "Infrastructure Node", "Relationship",
            "Container Instance", "Software System Instance",
        )

        /**
         * Which of a Structurizr element's or relationship's tags the author wrote:
         * trimmed, non-empty, and not one of [STRUCTURAL_TAGS].
         */
        fun authoredTags(tags: List<String>): List<String> =
            tags.map { it.trim() }.filter { it.isNotEmpty() && it !in STRUCTURAL_TAGS }

        /**
         * The C4 viewpoint for a view kind, in namespace [ns].
         *
         * Null for filtered and custom views, which conform to no published viewpoint.
         */
        fun viewpointIri(type: C4ViewType, ns: String): String? = when (type) {
            // The `when` has no else branch, so adding a view kind to `C4ViewType` forces a
            // decision here. For example, `SYSTEM_CONTEXT` with namespace "ns#" gives
            // "ns#SystemContext".
            C4ViewType.SYSTEM_LANDSCAPE -> ns + "SystemLandscape"
            C4ViewType.SYSTEM_CONTEXT   -> ns + "SystemContext"
            C4ViewType.CONTAINER        -> ns + "ContainerDiagram"
            C4ViewType.COMPONENT        -> ns + "ComponentDiagram"
            C4ViewType.DEPLOYMENT       -> ns + "C4Deployment"
            C4ViewType.DYNAMIC          -> ns + "DynamicDiagram"
            // A null result makes `emit` skip the `viewConformsToViewpoint` triple for the view,
            // and nothing is reported for it.
            C4ViewType.FILTERED,
            C4ViewType.CUSTOM           -> null
        }
    }

    // The keys written as pairs, per reason: each reason gets its own advice.
    private val pairedKeys = LinkedHashMap<PairReason, MutableSet<String>>()

    /** The custom element kinds no class was found for, in this run. */
    private val unmappedCustomTypes = LinkedHashSet<String>()

    /** The decision statuses the published `ad:DecisionState` set does not name, in this run. */
    private val unmappedDecisionStates = LinkedHashSet<String>()

    /**
     * The ids of the relationships written as a bare `arch:Association` because
     * an end was no C4 element.
     */
    private val betweenLanguages = mutableListOf<String>()

    /**
     * Why a property key was written as a `schema:additionalProperty` pair
     * rather than promoted to a predicate.
     */
    private enum class PairReason { NO_VOCAB_NAMESPACE, NOT_A_LOCAL_NAME, UNDECLARED_PREFIX, NO_GLOBAL_NAMESPACE, UNRESOLVED_TYPE, SPELLED_TWICE }

    /**
     * The local name an element's IRI is minted from: its DSL identifier when
     * that is asked for and present, else its id.
     */
    private fun elementIds(model: StructurizrModel, opts: ConversionOptions): (String) -> String {
        // With the option off, the identity function is returned, so every element IRI is minted
        // straight from the element id.
        if (!opts.iriFromDslIdentifier) return { it }
        // Maps each element id to its trimmed DSL identifier. Elements whose identifier is missing
        // or blank are left out of the map, so they fall back to their id.
        val byId = model.elements.mapNotNull { e ->
            e.properties[StructurizrVocabulary.DSL_IDENTIFIER]?.trim()?.takeIf { it.isNotEmpty() }?.let { e.id to it }
        }.toMap()
        // Any id not in the map falls back to itself. This includes relationship ends and parent
        // ids that name no element in `model.elements`.
        return { id -> byId[id] ?: id }
    }

    // Element IRIs and classes must exist before relationships are written, because the
    // cross-language check reads `elementClassById`. Views come after both so that node and link
    // IRIs can refer to them.
    fun emit(model: StructurizrModel, opts: ConversionOptions): Model {
        // Clearing the four collections makes a reused emitter report only this run's findings,
        // not those left over from an earlier call.
        resetState(opts.modelId)
        pairedKeys.clear()
        unmappedCustomTypes.clear()
        unmappedDecisionStates.clear()
        betweenLanguages.clear()

        // Every element IRI goes through `idOf`: the element itself, its parent, relationship ends
        // and its documentation sections. That keeps the local names in agreement whichever option
        // is set.
        val idOf = elementIds(model, opts)
        val mint = IriMinting(vf, opts.baseIri, notationSlug, opts.modelId)
        val coreVocab = LinkedArchiVocab(vf, opts.nsCore, opts.nsCoreVis)
        // The same two namespaces passed here, `C4_NS` and `nsStructurizr`, are the ones
        // `isC4Class` tests, so the classes this vocabulary yields always count as C4.
        val vocab = StructurizrVocabulary(vf, C4_NS, opts.nsStructurizr)

        val gSemantic = mint.semanticGraphIri()
        val gModel = mint.modelGraphIri()
        val gViews = mint.viewsGraphIri()
        val gProv = mint.provenanceGraphIri()

        val shapes = ShapeRegistry()
        val mb = ModelBuilder()
        // `registerNamespaces` takes the core's options type, so a core options object is built
        // from the six fields it needs.
        registerNamespaces(
            mb,
            archi.linked.converter.core.ConversionOptions(
                opts.inputFile, opts.baseIri, opts.modelId, opts.nsCore, opts.nsCoreVis, opts.typeMapping,
            ),
        )
        mb.setNamespace(StructurizrVocabulary.PREFIX_C4, C4_NS)
        mb.setNamespace(StructurizrVocabulary.PREFIX_STRUCTURIZR, opts.nsStructurizr)
        mb.setNamespace("c4vp", opts.nsC4Viewpoints)
        // Only declared when a decision is emitted.
        if (model.elements.any { it.decisions.isNotEmpty() } ||
            model.decisions.isNotEmpty()
        ) mb.setNamespace(StructurizrVocabulary.PREFIX_ARCH_DECISION, StructurizrVocabulary.NS_ARCH_DECISION)
        // The `global` and `vocab` prefixes are declared only when their options are set.
        opts.nsGlobalId?.let { mb.setNamespace("global", it) }
        opts.nsVocab?.let { mb.setNamespace("vocab", it) }
        // The `owl` prefix goes with the global namespace because `owl:sameAs` is written only
        // when `nsGlobalId` is set.
        if (opts.nsGlobalId != null) {
            mb.setNamespace(OWL.NS)
        }

        // The model node is typed first, then its identity and provenance are written, then its
        // metametamodel link. All of this goes to the model graph, not the semantic one.
        mb.namedGraph(gModel).subject(mint.modelIri())
            .add(RDF.TYPE, coreVocab.model)
        emitModelIdentity(mb, mint, gModel, gProv)
        mb.namedGraph(gModel).subject(mint.modelIri())
            .add(coreVocab.modelConformsToMetamodel, vf.createIRI("https://meta.linked.archi/c4/metamodel#C4Model"))

        // Workspace-level sections hang off the model IRI and are minted under
        // `WORKSPACE_DOC_OWNER` rather than under an element's local name.
        emitSections(mb, gSemantic, vocab, mint, mint.modelIri(), WORKSPACE_DOC_OWNER, model.sections)

        // The returned folders are reused below to file elements, relationships, views and
        // decisions.
        val folders = emitStandardFolders(mb, gModel, coreVocab, mint, opts.modelId)

        // Keyed by the raw element id, not by `idOf`, because relationships, views and decisions
        // all refer to elements by id.
        val elementIriById = LinkedHashMap<String, IRI>()
        // The resolved class per element, kept for the cross-language check on relationships.
        val elementClassById = LinkedHashMap<String, IRI?>()

        // Each element gets its core types, an optional C4 class, and its literals, helpers,
        // containment and folder membership.
        for (elem in model.elements) {
            val iri = mint.elementIri(idOf(elem.id))
            elementIriById[elem.id] = iri
            // Null only for a custom element that no mapping covers; `elementClass` records such a
            // kind for the report.
            val typeIri = elementClass(elem, vocab, opts)
            elementClassById[elem.id] = typeIri
            mb.namedGraph(gSemantic).subject(iri)
                .add(RDF.TYPE, coreVocab.element)
                .add(RDF.TYPE, coreVocab.modelConcept)
                .add(coreVocab.inModel, mint.modelIri())
            // An unmapped custom element stays a plain arch:Element.
            if (typeIri != null) mb.namedGraph(gSemantic).subject(iri).add(RDF.TYPE, typeIri)
            // The authored metadata token, kept on dct:type.
            elem.metadata?.takeIf { it.isNotBlank() }?.let {
                // The token is written as authored, untrimmed, while the class lookup in
                // `elementClass` uses the trimmed token.
                mb.namedGraph(gSemantic).subject(iri).add(vocab.dctType, vf.createLiteral(it))
            }
            if (opts.emitSkosLabels) {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(SKOS.PREF_LABEL, labelLiteral(elem.name, opts.labelLanguage))
            }
            // `skos:notation` always holds the raw id, even when the IRI was minted from the DSL
            // identifier.
            if (opts.emitIdentifiers) {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(SKOS.NOTATION, vf.createLiteral(elem.id))
            }
            elem.description?.let {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(SKOS.DEFINITION, vf.createLiteral(it))
            }
            elem.technology?.let {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(vocab.technology, vf.createLiteral(it))
            }
            // The author's tags, not the bookkeeping ones.
            for (tag in authoredTags(elem.tags)) {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(coreVocab.schemaKeywords, vf.createLiteral(tag))
            }
            elem.url?.let {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(vocab.schemaUrl, vf.createLiteral(it, XSD.ANYURI))
            }
            // Each of these four helpers returns without writing anything when it has nothing to
            // emit, such as a non-node element, or an empty list or map.
            emitDeploymentAttributes(mb, gSemantic, vocab, iri, elem)
            emitPerspectives(mb, gSemantic, vocab, iri, elem.perspectives)
            emitSections(mb, gSemantic, vocab, mint, iri, idOf(elem.id), elem.sections)
            emitProperties(mb, gSemantic, vocab, iri, elem.properties, opts)

            // Only elements with a parent get a containment triple; a top-level element is held by
            // nothing.
            if (elem.parentId != null) {
                // The parent IRI is minted rather than looked up, so the triple is right even when
                // the parent comes later in `model.elements`.
                val parentIri = mint.elementIri(idOf(elem.parentId))
                // The parent holds the child by the predicate of the child's kind.
                val containmentPredicate = when (elem.type) {
                    // Containers and components use the C4 predicate that names their kind.
                    C4ElementType.CONTAINER -> vocab.hasContainer
                    C4ElementType.COMPONENT -> vocab.hasComponent
                    // Deployment and infrastructure nodes use the core's `hasPart`. Every other
                    // kind falls to `hasContainer`: persons, software systems and custom elements.
                    C4ElementType.DEPLOYMENT_NODE, C4ElementType.INFRASTRUCTURE_NODE ->
                        coreVocab.hasPart
                    else -> vocab.hasContainer
                }
                // The parent is the subject and the child the object, so containment reads
                // downward from the parent.
                mb.namedGraph(gSemantic).subject(parentIri).add(containmentPredicate, iri)
            }

            // Every element is filed in the elements folder of the model graph, whatever class it
            // got.
            emitFolderMember(mb, gModel, coreVocab, folders.elements, iri)
        }

        // Each relationship gets its class, its ends, its literals and its qualified predicate,
        // and optionally a direct triple and its reification.
        for (rel in model.relationships) {
            val iri = mint.relationshipIri(rel.id)
            // An end missing from `elementIriById` still gets an IRI minted through `idOf`, so the
            // relationship is written even when an end names no known element.
            val srcIri = elementIriById[rel.sourceId]
                ?: mint.elementIri(idOf(rel.sourceId))
            val tgtIri = elementIriById[rel.targetId]
                ?: mint.elementIri(idOf(rel.targetId))
            // The `when` covers both relationship kinds without an else branch; the key selects
            // both the mapped class and the mapped qualified predicate.
            val mappingKey = when (rel.type) {
                C4RelationshipType.USING -> "using"
                C4RelationshipType.DEPLOYMENT -> "deployment"
            }
            // A mapped class takes precedence over everything below, including the cross-language
            // fallback.
            val mapped = opts.typeMapping.relationshipClassIriOrNull(mappingKey)
                ?.let { vf.createIRI(it) }
            // An unmapped Using with an end that has no C4 class is written as the
            // core's association instead.
            val outsideC4 = { id: String -> id in elementClassById && !isC4Class(elementClassById[id], opts) }
            // `outsideC4` is true only for an id that is a known element whose class is not C4, so
            // unknown ends never trigger it. For example, a Using from a person to an unmapped
            // custom element (class null) is written as an association. A Deployment relationship
            // never is.
            val crossesLanguages = mapped == null && rel.type == C4RelationshipType.USING
                && (outsideC4(rel.sourceId) || outsideC4(rel.targetId))
            if (crossesLanguages) betweenLanguages += rel.id
            // Precedence: mapped class, then `arch:Association` for a cross-language Using, then
            // the default C4 class for the kind.
            val relTypeIri = mapped
                ?: if (crossesLanguages) coreVocab.association
                else if (rel.type == C4RelationshipType.USING) vocab.using else vocab.deployment

            // Every relationship is qualified and carries its source and target, whichever class
            // it ended up with.
            mb.namedGraph(gSemantic).subject(iri)
                .add(RDF.TYPE, coreVocab.qualifiedRelationship)
                .add(RDF.TYPE, coreVocab.modelConcept)
                .add(coreVocab.inModel, mint.modelIri())
                .add(RDF.TYPE, relTypeIri)
                .add(coreVocab.source, srcIri)
                .add(coreVocab.target, tgtIri)
            // Like elements, relationships keep their raw id on `skos:notation`.
            if (opts.emitIdentifiers) {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(SKOS.NOTATION, vf.createLiteral(rel.id))
            }
            // The description doubles as the label, and only when labels are enabled; a
            // relationship has no other name field.
            rel.description?.takeIf { opts.emitSkosLabels }?.let {
                mb.namedGraph(gSemantic).subject(iri)
                    .add(SKOS.PREF_LABEL, labelLiteral(it, opts.labelLanguage))
            }
            rel.technology?.let {
                mb.namedGraph(gSemantic).subject(iri).add(vocab.technology, vf.createLiteral(it))
            }
            // The same filter as for elements drops Structurizr's bookkeeping tags such as
            // "Relationship".
            authoredTags(rel.tags).forEach {
                mb.namedGraph(gSemantic).subject(iri).add(coreVocab.schemaKeywords, vf.createLiteral(it))
            }
            rel.url?.let {
                mb.namedGraph(gSemantic).subject(iri).add(vocab.schemaUrl, vf.createLiteral(it, XSD.ANYURI))
            }
            // Perspectives and properties attach to the relationship IRI, not to either end.
            emitPerspectives(mb, gSemantic, vocab, iri, rel.perspectives)
            emitProperties(mb, gSemantic, vocab, iri, rel.properties, opts)

            // A mapped qualified predicate applies only where the relationship
            // kept its C4 class.
            val qualPred = (if (crossesLanguages) null
                else opts.typeMapping.qualifiedPredicateIri(mappingKey)?.let { vf.createIRI(it) })
                ?: if (crossesLanguages) coreVocab.qualifiedAssociation
                else if (rel.type == C4RelationshipType.USING) vocab.qualifiedUsing
                else vocab.qualifiedDeployment
            // The qualified triple runs from the source element to the relationship. For example,
            // a cross-language Using yields `qualifiedAssociation` even when a qualified predicate
            // is mapped for "using".
            mb.namedGraph(gSemantic).subject(srcIri).add(qualPred, iri)
            // The direct triple and its reification are written only when asked for. The qualified
            // triple above is always written.
            if (opts.emitDirectRelTriples) {
                val direct = if (crossesLanguages) coreVocab.associatedWith
                    else if (rel.type == C4RelationshipType.USING) vocab.uses else vocab.deployedOn
                // The direct predicate follows the same three-way choice as the class, so an
                // association pairs with `associatedWith`.
                mb.namedGraph(gSemantic).subject(srcIri).add(direct, tgtIri)
                // The relationship reifies the direct triple.
                mb.namedGraph(gSemantic).subject(iri).add(coreVocab.rdfReifies,
                    vf.createTriple(srcIri, direct, tgtIri))
            }

            // Every relationship is filed in the relationships folder.
            emitFolderMember(mb, gModel, coreVocab, folders.relationships, iri)
        }

        // With views off, no view, node, link or `inView` triple is written, and the views graph
        // stays empty.
        if (opts.includeViews) {
            for (view in model.views) {
                // Each view gets core types and model links, an optional viewpoint and label, its
                // identifier and properties, a folder entry, and then its nodes and links.
                val viewIri = mint.viewIri(view.id)
                mb.namedGraph(gSemantic).subject(viewIri)
                    .add(RDF.TYPE, coreVocab.view)
                    .add(RDF.TYPE, coreVocab.diagram)
                    .add(coreVocab.inModel, mint.modelIri())
                    .add(coreVocab.dctIsPartOf, mint.modelIri())
                // The viewpoint the view conforms to, where its kind has one.
                viewpointIri(view.type, opts.nsC4Viewpoints)?.let {
                    // Only views whose kind has a published viewpoint get this triple.
                    mb.namedGraph(gSemantic).subject(viewIri)
                        .add(coreVocab.viewConformsToViewpoint, vf.createIRI(it))
                }
                // A view without a title gets no label, even with labels enabled.
                if (view.title != null && opts.emitSkosLabels) {
                    mb.namedGraph(gSemantic).subject(viewIri)
                        .add(SKOS.PREF_LABEL, labelLiteral(view.title, opts.labelLanguage))
                }
                // Views, like decisions, use `dct:identifier`, where elements and relationships
                // use `skos:notation`.
                if (opts.emitIdentifiers) {
                    mb.namedGraph(gSemantic).subject(viewIri)
                        .add(DCTERMS.IDENTIFIER, vf.createLiteral(view.id))
                }
                emitProperties(mb, gSemantic, vocab, viewIri, view.properties, opts)

                // Every view is filed in the views folder of the model graph.
                emitFolderMember(mb, gModel, coreVocab, folders.views, viewIri)
                // Both checks run before any node or link of this view is written. They share one
                // `shapes` registry across all views, with the same node and link minting the
                // loops below use.
                requireDrawnOnce(view.id, "element", view.elementIds, shapes) { mint.nodeIri(viewIri, it) }
                requireDrawnOnce(view.id, "relationship", view.relationshipIds, shapes) { mint.linkIri(viewIri, it) }
                // Each listed element becomes a node in the views graph, and the element is marked
                // as appearing in the view.
                for (elemId in view.elementIds) {
                    // Ids that name no model element are skipped, so they get no node.
                    val elemIri = elementIriById[elemId] ?: continue
                    // Node IRIs come from the view and the raw element id, so the link loop below
                    // can mint the same IRIs for relationship ends.
                    val nodeIri = mint.nodeIri(viewIri, elemId)
                    mb.namedGraph(gViews).subject(nodeIri)
                        .add(RDF.TYPE, coreVocab.archNode)
                        .add(coreVocab.archVisView, viewIri)
                        .add(coreVocab.archElement, elemIri)
                    // `inView` goes to the semantic graph, so queries over concepts can find their
                    // views without reading the views graph.
                    mb.namedGraph(gSemantic).subject(elemIri)
                        .add(coreVocab.inView, viewIri)
                }
                for (relId in view.relationshipIds) {
                    // A relationship id not found in the model is skipped; the lookup scans the
                    // whole relationship list for each id.
                    val rel = model.relationships.find { it.id == relId } ?: continue
                    val linkIri = mint.linkIri(viewIri, relId)
                    // The end nodes are minted from the relationship's source and target ids with
                    // the same scheme as the node loop, so they name the nodes written there for
                    // those elements.
                    val srcNodeIri = mint.nodeIri(viewIri, rel.sourceId)
                    val tgtNodeIri = mint.nodeIri(viewIri, rel.targetId)
                    // Minted directly from the relationship id, the same way the relationship loop
                    // minted it.
                    val relIri = mint.relationshipIri(relId)
                    mb.namedGraph(gViews).subject(linkIri)
                        .add(RDF.TYPE, coreVocab.link)
                        .add(coreVocab.archVisView, viewIri)
                        .add(coreVocab.archRelationship, relIri)
                        .add(coreVocab.archVisSource, srcNodeIri)
                        .add(coreVocab.archVisTarget, tgtNodeIri)
                    mb.namedGraph(gSemantic).subject(relIri)
                        .add(coreVocab.inView, viewIri)
                }
            }
        }

        // The workspace's decisions, then each element's.
        val allDecisions = model.decisions + model.elements.flatMap { it.decisions }
        // The combined list is written as given. A decision repeated under the same id yields
        // identical statements, which an RDF4J model holds only once.
        emitDecisions(mb, gSemantic, gModel, vocab, mint, coreVocab, folders, allDecisions, elementIriById, opts)

        // Concepts live in the semantic and views graphs, while the model graph is given as the
        // catalog.
        emitProvenance(mb, gProv, opts.baseIri, mint.modelIri(), coreVocab,
            opts.inputFile,
            containedConceptGraphs = listOf(gSemantic, gViews),
            catalogGraphs = listOf(gModel),
            derivedFromRunProvenance = opts.runProvenance)
        // Runs after the decisions are written and needs the same combined list, so the
        // derivations name the decision IRIs just minted.
        emitDecisionDerivation(mb, gProv, mint, allDecisions, opts.inputFile, opts)
        // The reports come last because they read what the whole run collected; each one stays
        // silent when its collection is empty.
        reportUnmappedCustomTypes(opts)
        reportUnmappedDecisionStates(opts)
        reportBetweenLanguages(opts)
        reportUnmintedKeys(opts)

        // Builds the RDF4J model from everything queued in the builder across all named graphs.
        return mb.build()
    }

    // Returns the class to add beside `arch:Element`, or null when none applies.
    private fun elementClass(elem: C4Element, vocab: StructurizrVocabulary, opts: ConversionOptions): IRI? {
        // A custom element looks up its trimmed metadata token first, then the "custom" key. For
        // example, token "queue" uses a "queue" mapping if present, else the "custom" mapping,
        // else nothing.
        if (elem.type == C4ElementType.CUSTOM) {
            // The metadata token's mapping first, then the one for all custom elements.
            val minted = (elem.metadata?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { opts.typeMapping.elementClassIriOrNull(it) }
                ?: opts.typeMapping.elementClassIriOrNull(CUSTOM_MAPPING_KEY))
                ?.let { vf.createIRI(it) }
            // Unmapped: remember the kind for the report.
            return minted.also {
                // Records the trimmed token, or the marker for a missing one, so the report can
                // tell named kinds from anonymous ones.
                if (it == null) unmappedCustomTypes += (elem.metadata?.trim()?.takeIf { t -> t.isNotEmpty() }
                    ?: UNTYPED_CUSTOM)
            }
        }
        // Other kinds look up the lowercased enum name, for example `DEPLOYMENT_NODE` becomes
        // "deployment_node", and fall back to the vocabulary's default class for the kind.
        return opts.typeMapping.elementClassIriOrNull(elem.type.name.lowercase())?.let { vf.createIRI(it) } ?: when (elem.type) {
            C4ElementType.CONTAINER -> vocab.container
            C4ElementType.COMPONENT -> vocab.component
            C4ElementType.DEPLOYMENT_NODE -> vocab.deploymentNode
            C4ElementType.INFRASTRUCTURE_NODE -> vocab.infrastructureNode
            C4ElementType.PERSON -> vocab.person
            C4ElementType.SOFTWARE_SYSTEM -> vocab.softwareSystem
            // Unreachable, since custom elements returned above, but the `when` needs every enum
            // constant to be exhaustive.
            C4ElementType.CUSTOM -> null
        }
    }

    /**
     * Whether this class is a C4 one: in the C4 ontology's namespace or the
     * Structurizr extension's.
     */
    private fun isC4Class(classIri: IRI?, opts: ConversionOptions): Boolean =
        classIri != null && (
            classIri.namespace == C4_NS || classIri.namespace == opts.nsStructurizr
        )

    // One message for the whole run, giving the count and the ids in the order the relationships
    // were met.
    private fun reportBetweenLanguages(opts: ConversionOptions) {
        // Nothing is reported when no relationship fell back to an association.
        if (betweenLanguages.isEmpty()) return
        report(
            "${opts.inputFile.name}: ${betweenLanguages.size} relationship(s) have an end that is no C4 element: " +
            "${betweenLanguages.joinToString(", ")}. " +
            "C4's Using relates C4's elements and the Structurizr extension's nodes, and its shapes say so, " +
            "so these were written as the core's arch:Association. Such an end is a custom element with no C4 class, " +
            "or an element --type-mapping maps to a class outside C4. Give such an element a C4 class under " +
            "'elements:' to keep c4:Using; a class named under 'relationships:' for 'using' decides for every " +
            "relationship instead."
        )
    }

    // One message covering every unmapped custom kind of this run.
    private fun reportUnmappedCustomTypes(opts: ConversionOptions) {
        if (unmappedCustomTypes.isEmpty()) return
        // The marker is split off so that only real tokens are listed by name, sorted.
        val named = unmappedCustomTypes.filter { it != UNTYPED_CUSTOM }.sorted()
        val anonymous = unmappedCustomTypes.contains(UNTYPED_CUSTOM)
        // For example, tokens "queue" and "bus" plus an element with no token give "custom element
        // kind(s) 'bus', 'queue', plus some with no 'metadata' token".
        val subject = when {
            named.isEmpty() -> "custom element(s) with no 'metadata' token"
            else -> "custom element kind(s) " + named.joinToString(", ") { "'$it'" } +
                (if (anonymous) ", plus some with no 'metadata' token" else "")
        }
        // The `dct:type` remark and the per-token keys appear only when some named token exists;
        // otherwise the advice names only 'custom'.
        report(
            "${opts.inputFile.name}: $subject reached the graph as arch:Element with no C4 class. " +
            "A custom element sits outside the C4 model by definition, so no published class covers it and none " +
            "is invented" + (if (named.isEmpty()) "" else " \u2014 the token is kept on dct:type") + ". " +
            "Nothing validates its name as a result. Map it with --type-mapping under 'elements:' keyed " +
            (if (named.isEmpty()) "'custom'"
             else named.joinToString(", ") { "'$it'" } + ", or 'custom' for all of them") + "."
        )
    }

    /**
     * A deployment or infrastructure node's environment and instance count.
     *
     * A count that does not parse as an integer is not emitted.
     */
    private fun emitDeploymentAttributes(
        mb: ModelBuilder, graph: IRI, vocab: StructurizrVocabulary,
        s: IRI, elem: C4Element,
    ) {
        // Only deployment and infrastructure nodes carry these attributes; every other kind
        // returns at once.
        when (elem.type) {
            C4ElementType.DEPLOYMENT_NODE, C4ElementType.INFRASTRUCTURE_NODE -> Unit
            else -> return
        }
        // A blank environment is not written.
        elem.environment?.takeIf { it.isNotBlank() }?.let {
            mb.namedGraph(graph).subject(s).add(vocab.environment, vf.createLiteral(it))
        }
        // The count is trimmed, parsed and re-serialised. For example, " 007 " becomes integer 7,
        // and "2-3" writes nothing.
        elem.instances?.trim()?.toIntOrNull()?.let {
            mb.namedGraph(graph).subject(s).add(vocab.instances, vf.createLiteral(it.toString(), XSD.INTEGER))
        }
    }

    /**
     * Each perspective as a `schema:PropertyValue` with the property id
     * `structurizr.perspective`, its name, and its value and description where given.
     */
    private fun emitPerspectives(
        mb: ModelBuilder,
        graph: IRI,
        vocab: StructurizrVocabulary,
        subject: IRI,
        perspectives: List<Perspective>,
    ) {
        // Each perspective becomes its own property-value node, whose IRI is derived from the
        // subject, the fixed id and the perspective's fields.
        for (perspective in perspectives) {
            val node = PartIri.propertyValue(subject, StructurizrVocabulary.PERSPECTIVE_PROPERTY_ID,
                perspective.name, perspective.value, perspective.description)
            // The subject links to the node first, then the node gets its type, id and name.
            mb.namedGraph(graph).subject(subject).add(vocab.schemaAdditionalProperty, node)
            mb.namedGraph(graph).subject(node)
                .add(RDF.TYPE, vocab.schemaPropertyValue)
                .add(vocab.schemaPropertyId, vf.createLiteral(StructurizrVocabulary.PERSPECTIVE_PROPERTY_ID))
                .add(vocab.schemaName, vf.createLiteral(perspective.name))
            // A missing value or description leaves that triple out; the name is always written.
            perspective.value?.let {
                mb.namedGraph(graph).subject(node)
                    .add(vocab.schemaValue, vf.createLiteral(it))
            }
            perspective.description?.let {
                mb.namedGraph(graph).subject(node)
                    .add(vocab.schemaDescription, vf.createLiteral(it))
            }
        }
    }

    // Writes each documentation section as a creative work linked from its owner.
    private fun emitSections(
        mb: ModelBuilder,
        graph: IRI,
        vocab: StructurizrVocabulary,
        mint: IriMinting,
        owner: IRI,
        ownerLocalName: String,
        sections: List<DocSection>,
    ) {
        // No sections means no triples at all for this owner.
        if (sections.isEmpty()) return
        // By order (unordered last), then by filename, so the output is deterministic.
        val sorted = sections.sortedWith(compareBy({ it.order ?: Int.MAX_VALUE }, { it.filename ?: "" }))
        // For example, sections (order 2, "b.md"), (no order, "a.md") and (order 1, "z.md") sort
        // to z, b, a. They get positions 1, 2 and 3, the last taken from its index.
        sorted.forEachIndexed { idx, s ->
            // Minted from the filename when there is one, else from the position.
            val documentation = mint.documentationIri(ownerLocalName, s.filename?.takeIf { it.isNotBlank() }, idx + 1)
            // The owner points to the section through `schema:subjectOf`; the section itself has
            // no link back.
            mb.namedGraph(graph).subject(owner)
                .add(vocab.schemaSubjectOf, documentation)
            mb.namedGraph(graph).subject(documentation)
                .add(RDF.TYPE, vocab.schemaCreativeWork)
                .add(vocab.schemaText, vf.createLiteral(s.content))
                // The declared order, else the position in the sorted list.
                .add(vocab.schemaPosition, vf.createLiteral((s.order ?: (idx + 1)).toString(), XSD.INTEGER))
            // The encoding format is written only when `mediaType` knows the section's format.
            StructurizrVocabulary.mediaType(s.format)?.let {
                mb.namedGraph(graph).subject(documentation)
                    .add(vocab.schemaEncodingFormat, vf.createLiteral(it))
            }
            // The name is written for any filename, even a blank one that was not used for
            // minting.
            s.filename?.let {
                mb.namedGraph(graph).subject(documentation)
                    .add(vocab.schemaName, vf.createLiteral(it))
            }
        }
    }

    /**
     * Architectural decisions: typed as decisions and as core elements, with
     * their label, identifier, rationale text, date, state, subject element and
     * links to other decisions, and filed in the elements folder.
     */
    private fun emitDecisions(
        mb: ModelBuilder,
        graph: IRI,
        modelGraph: IRI,
        vocab: StructurizrVocabulary,
        mint: IriMinting,
        coreVocab: LinkedArchiVocab,
        folders: BaseLinkedArchiEmitter.StandardFolders,
        decisions: List<Decision>,
        elementIriById: Map<String, IRI>,
        opts: ConversionOptions,
    ) {
        // No decisions means no `ad:` triples at all, which fits the prefix being declared only
        // when a decision exists.
        if (decisions.isEmpty()) return

        for (decision in decisions) {
            // Decision IRIs come from the decision id alone, so links between decisions can mint
            // their targets without a lookup.
            val iri = mint.decisionIri(decision.id)
            mb.namedGraph(graph).subject(iri)
                .add(RDF.TYPE, vocab.decision)
                .add(RDF.TYPE, coreVocab.element)
                .add(RDF.TYPE, coreVocab.modelConcept)
                .add(coreVocab.inModel, mint.modelIri())
            // A missing or blank title falls back to the decision id as the label.
            if (opts.emitSkosLabels) {
                mb.namedGraph(graph).subject(iri)
                    .add(SKOS.PREF_LABEL, labelLiteral(decision.title?.takeIf { it.isNotBlank() } ?: decision.id, opts.labelLanguage))
            }
            if (opts.emitIdentifiers) {
                mb.namedGraph(graph).subject(iri)
                    .add(DCTERMS.IDENTIFIER, vf.createLiteral(decision.id))
            }
            // The decision's text, as its justification document.
            decision.content?.let { text ->
                val body = mint.decisionRationaleIri(decision.id)
                // The rationale body gets its own IRI and holds the text, with its media type
                // where known.
                mb.namedGraph(graph).subject(iri)
                    .add(vocab.justificationDocument, body)
                mb.namedGraph(graph).subject(body)
                    .add(RDF.TYPE, vocab.schemaCreativeWork)
                    .add(vocab.schemaText, vf.createLiteral(text))
                StructurizrVocabulary.mediaType(decision.format)?.let {
                    mb.namedGraph(graph).subject(body)
                        .add(vocab.schemaEncodingFormat, vf.createLiteral(it))
                }
            }
            // The date literal's type depends on how the value parses; see `dateLiteral`.
            decision.date?.let {
                mb.namedGraph(graph).subject(iri).add(vocab.dctDate, dateLiteral(it))
            }
            // A known status takes the published state; an unknown one is only
            // kept as text and reported.
            decision.status?.let {
                // An unknown status gets no state triple and is recorded for the report.
                val stateIri = vocab.decisionStateIri(it)
                if (stateIri != null) {
                    mb.namedGraph(graph).subject(iri).add(vocab.decisionStatePredicate, stateIri)
                } else unmappedDecisionStates += it
                // The raw status is always kept on `dct:type`, known or not.
                mb.namedGraph(graph).subject(iri).add(vocab.dctType, vf.createLiteral(it))
            }
            // The subject element is linked only when its id is among the emitted elements; an
            // unknown id is dropped without a report.
            decision.aboutElementId?.let { elementId ->
                elementIriById[elementId]?.let {
                    mb.namedGraph(graph).subject(iri).add(vocab.relatedConcept, it)
                }
            }
            // Each link target is minted from its id whether or not that decision was emitted.
            for (link in decision.links) {
                val linked = mint.decisionIri(link.id)
                mb.namedGraph(graph).subject(iri).add(decisionLinkPredicate(link, vocab), linked)
            }

            // Decisions are filed with elements, since they are typed as core elements.
            emitFolderMember(mb, modelGraph, coreVocab, folders.elements, iri)
        }
    }

    /**
     * The derivation of each distinct decision from the source file, in the
     * provenance graph. Only when run provenance is known.
     */
    private fun emitDecisionDerivation(
        mb: ModelBuilder,
        provenanceGraph: IRI,
        mint: IriMinting,
        decisions: List<Decision>,
        sourceFile: File,
        opts: ConversionOptions,
    ) {
        // Nothing to derive without decisions.
        if (decisions.isEmpty()) return
        // Without run provenance there is no commit to locate the file in, so no derivations are
        // written.
        val provenance = opts.runProvenance ?: return
        // Each decision id is used once, even when it repeats in the list. Each returned statement
        // is re-added under the provenance graph rather than under its own context.
        ConversionProvenance.emitDerivations(
            provenanceGraph,
            opts.baseIri,
            decisions.distinctBy { it.id }.map { mint.decisionIri(it.id) },
            GitProvenance.locate(sourceFile, provenance.commit),
            provenance,
        ).forEach { st ->
            mb.namedGraph(provenanceGraph).subject(st.subject).add(st.predicate, st.`object`)
        }
    }

    /**
     * How one decision relates to another, read from the link description:
     * "superseded by" / "superceded by", "supersedes" / "supercedes", else a
     * plain related decision.
     */
    private fun decisionLinkPredicate(
        link: DecisionLink, vocab: StructurizrVocabulary,
    ): IRI {
        // A link with no description is always a plain related decision; otherwise the text is
        // trimmed and lowercased before matching.
        val note = link.description?.trim()?.lowercase()
            ?: return vocab.relatedDecision
        // Matching is by prefix. For example, "Superseded by 5" gives `supersededBy` and
        // "supercedes 3" gives `replaces`, but "is superseded by 5" gives `relatedDecision`.
        return when {
            note.startsWith("superseded by") || note.startsWith("superceded by") -> vocab.supersededBy
            note.startsWith("supersedes") || note.startsWith("supercedes") -> vocab.replaces
            else -> vocab.relatedDecision
        }
    }

    /**
     * A trimmed date value as an `xsd:dateTime`, else an `xsd:date`, else a plain literal.
     */
    private fun dateLiteral(value: String) = value.trim().let { text ->
        try {
            // A value with an offset becomes `xsd:dateTime`, re-serialised by `toString`, so its
            // form may differ from the input.
            vf.createLiteral(OffsetDateTime.parse(text).toString(), XSD.DATETIME)
        } catch (e: DateTimeParseException) {
            // Only when the offset form fails is a plain calendar date tried.
            try {
                // Any other text, such as a date-time without an offset, fails both parses and
                // falls through.
                vf.createLiteral(LocalDate.parse(text).toString(), XSD.DATE)
            } catch (e: DateTimeParseException) {
                // The trimmed text is kept as a plain literal, so nothing is lost.
                vf.createLiteral(text)
            }
        }
    }

    // One message listing the unmatched statuses and the published set.
    private fun reportUnmappedDecisionStates(opts: ConversionOptions) {
        if (unmappedDecisionStates.isEmpty()) return
        // The statuses are sorted for a stable message; the published set is listed in the map's
        // own order.
        report(
            "${opts.inputFile.name}: ${unmappedDecisionStates.size} decision status(es) match no published " +
            "ad:DecisionState and were kept on dct:type without one: " +
            unmappedDecisionStates.sorted().joinToString(", ") { "'$it'" } + ". " +
            "The published set is " + StructurizrVocabulary.DECISION_STATES.values.joinToString(", ") + ", " +
            "and adsh: constrains ad:decisionState to exactly those, so no state was invented."
        )
    }

    // Turns an element's, relationship's or view's property map into predicates where possible,
    // else into pairs.
    private fun emitProperties(
        mb: ModelBuilder,
        graph: IRI,
        vocab: StructurizrVocabulary,
        subject: IRI,
        properties: Map<String, String>,
        opts: ConversionOptions,
    ) {
        // An empty map writes nothing and records no reasons.
        if (properties.isEmpty()) return
        // Reserved keys and blank values are never promoted.
        val kept = properties
            .filterKeys { it !in StructurizrVocabulary.RESERVED_KEYS }
            .filterValues { it.isNotBlank() }

        // The predicate each key's spelling names. Where several keys name one
        // predicate, only the best-ranked spelling keeps it.
        val intended = kept.keys.mapNotNull { key -> promotedPredicate(key, opts)?.let { key to it } }.toMap()
        // For example, ":owner" and "owner" both name the `--ns-vocab` predicate "owner". They
        // rank as "0:owner" and "1owner", so ":owner" keeps the predicate and "owner" is
        // displaced.
        val displaced = intended.entries.groupBy({ it.value }, { it.key })
            .filterValues { it.size > 1 }
            .values.flatMap { keys -> keys.sortedBy(::spellingRank).drop(1) }
            .toSet()

        // The loop covers all properties, not just `kept`. A reserved key not handled by name
        // below is missing from `intended` and so becomes a pair.
        for ((key, value) in properties) {
            // A blank value is skipped outright: no triple, no pair and no report.
            if (value.isBlank()) continue
            // The DSL identifier goes to `dct:identifier` regardless of whether it was used for
            // minting.
            if (key == StructurizrVocabulary.DSL_IDENTIFIER) {
                mb.namedGraph(graph).subject(subject).add(vocab.dctIdentifier, vf.createLiteral(value))
                continue
            }
            // "@id" and "@type" have their own rules; every other key goes through `intended` and
            // `displaced`.
            when (key) {
                StructurizrVocabulary.GLOBAL_ID -> {
                    // An absolute value is used as is; anything else is appended to the global
                    // namespace.
                    val global = opts.nsGlobalId?.let { globalIri(it, value) }
                    if (global != null) {
                        mb.namedGraph(graph).subject(subject).add(OWL.SAMEAS, vf.createIRI(global))
                    } else {
                        // Without a global namespace the identity claim is kept as a pair and
                        // reported.
                        pair(mb, graph, vocab, subject, key, value, PairReason.NO_GLOBAL_NAMESPACE)
                    }
                }
                StructurizrVocabulary.EXTRA_TYPE -> {
                    // See `extraTypeIri` for how the value resolves.
                    val typeIri = extraTypeIri(value, opts)
                    if (typeIri != null) {
                        mb.namedGraph(graph).subject(subject).add(RDF.TYPE, typeIri)
                    } else {
                        pair(mb, graph, vocab, subject, key, value, PairReason.UNRESOLVED_TYPE)
                    }
                }
                else -> {
                    // A key with no predicate, a displaced spelling, or a key that keeps its
                    // predicate leads to a pair with the right reason, a pair marked as spelled
                    // twice, or a literal triple.
                    val predicate = intended[key]
                    when {
                        predicate == null ->
                            pair(mb, graph, vocab, subject, key, value, unmintableReason(key, opts))
                        key in displaced ->
                            pair(mb, graph, vocab, subject, key, value, PairReason.SPELLED_TWICE)
                        else ->
                            mb.namedGraph(graph).subject(subject).add(predicate, vf.createLiteral(value))
                    }
                }
            }
        }
    }

    /**
     * The predicate a key's spelling names — under a declared prefix, or under
     * `--ns-vocab` for a bare or colon-led key — or null when there is no
     * namespace or the local part cannot be a local name
     * (see [StructurizrVocabulary.isMintableKey]).
     */
    private fun promotedPredicate(key: String, opts: ConversionOptions): IRI? {
        // A colon after the first character marks a prefixed name, which resolves only through
        // `--type-mapping` namespaces, never `--ns-vocab`.
        if (key.contains(':') && !key.startsWith(":")) {
            val prefix = key.substringBefore(':')
            val local = key.substringAfter(':')
            // For example, "a:b:c" splits into prefix "a" and local "b:c", and `isMintableKey`
            // decides whether "b:c" is allowed.
            return opts.typeMapping.namespaces[prefix]
                ?.takeIf { StructurizrVocabulary.isMintableKey(local) }
                ?.let { vf.createIRI(it, local) }
        }
        // A bare key or a colon-led one uses `--ns-vocab`; ":owner" and "owner" both give local
        // name "owner".
        val local = key.removePrefix(":")
        return opts.nsVocab
            ?.takeIf { StructurizrVocabulary.isMintableKey(local) }
            ?.let { vf.createIRI(it, local) }
    }

    // Mirrors `promotedPredicate`'s branches to say which condition failed.
    private fun unmintableReason(key: String, opts: ConversionOptions): PairReason = when {
        key.contains(':') && !key.startsWith(":") ->
            if (opts.typeMapping.namespaces[key.substringBefore(':')] == null)
                // A declared prefix whose local part cannot be minted is reported as a naming
                // problem, not a missing prefix.
                PairReason.UNDECLARED_PREFIX else PairReason.NOT_A_LOCAL_NAME
        // A bare or colon-led key fails on the missing namespace first, before its local name is
        // judged.
        opts.nsVocab == null -> PairReason.NO_VOCAB_NAMESPACE
        else -> PairReason.NOT_A_LOCAL_NAME
    }

    /**
     * The sort key for spellings that name one predicate: colon-led spellings
     * first, then by the key itself. The first keeps the predicate.
     */
    private fun spellingRank(key: String): String = (if (key.startsWith(":")) "0" else "1") + key

    // Writes a key and value as a `schema:PropertyValue` node and records the key under its
    // reason.
    private fun pair(
        mb: ModelBuilder,
        graph: IRI,
        vocab: StructurizrVocabulary,
        subject: IRI,
        key: String,
        value: String,
        reason: PairReason,
    ) {
        // A set per reason, so a key repeated across subjects is listed once in the report.
        pairedKeys.getOrPut(reason) { mutableSetOf() } += key
        // The node IRI is derived from the subject, a null id, the key and the value.
        val pair = PartIri.propertyValue(subject, null, key, value)
        // Unlike perspectives, the pair has no `schema:propertyID`, only a name and a value.
        mb.namedGraph(graph).subject(subject).add(vocab.schemaAdditionalProperty, pair)
        mb.namedGraph(graph).subject(pair)
            .add(RDF.TYPE, vocab.schemaPropertyValue)
            .add(vocab.schemaName, vf.createLiteral(key))
            .add(vocab.schemaValue, vf.createLiteral(value))
    }

    private fun globalIri(nsGlobalId: String, value: String): String =
        if (value.startsWith("http://") || value.startsWith("https://")) value else nsGlobalId + value

    private fun extraTypeIri(value: String, opts: ConversionOptions): IRI? = when {
        // An absolute IRI is taken as the class without any check.
        value.startsWith("http://") || value.startsWith("https://") -> vf.createIRI(value)
        // A prefixed name: the declared prefix's namespace, else --ns-vocab.
        value.contains(':') -> {
            // Unlike a property key, an undeclared prefix here falls back to `--ns-vocab`. A
            // leading colon gives an empty prefix, which is looked up the same way.
            val prefix = value.substringBefore(':')
            val local = value.substringAfter(':')
            val ns = opts.typeMapping.namespaces[prefix] ?: opts.nsVocab
            // The local part must still pass `isMintableKey`, or the type stays unresolved.
            if (ns != null && StructurizrVocabulary.isMintableKey(local)) vf.createIRI(ns, local) else null
        }
        else -> opts.nsVocab
            ?.takeIf { StructurizrVocabulary.isMintableKey(value) }
            ?.let { vf.createIRI(it, value) }
    }

    /**
     * One line per reason a key was written as a pair, listing the keys and
     * what to do about them.
     */
    private fun reportUnmintedKeys(opts: ConversionOptions) {
        // Only the file name, not its path, appears in every line.
        val file = opts.inputFile.name
        // Reasons come out in the order they first occurred in the run, and the keys within each
        // reason are sorted.
        for ((reason, keys) in pairedKeys) {
            // A reason whose set is empty is skipped.
            if (keys.isEmpty()) continue
            val listed = keys.sorted().joinToString(", ")
            val line = when (reason) {
                PairReason.NO_VOCAB_NAMESPACE ->
                    "$file: ${keys.size} property key(s) reached the graph as schema:additionalProperty " +
                    "pairs rather than predicates you can query: $listed. Pass --ns-vocab <your namespace> to promote them."
                PairReason.NOT_A_LOCAL_NAME ->
                    "$file: ${keys.size} property key(s) cannot be a local name in an IRI \u2014 a space, a dot " +
                    "or a slash \u2014 so no namespace can reach them and they are emitted as " +
                    "schema:additionalProperty pairs: $listed. Rename the key in the workspace to promote it."
                PairReason.UNDECLARED_PREFIX ->
                    "$file: ${keys.size} property key(s) are written as prefixed names whose prefix nothing " +
                    "declares, so they are emitted as schema:additionalProperty pairs rather than guessed at: " +
                    "$listed. Declare the prefix under 'namespaces:' in --type-mapping."
                // The key is always "@id" here, so the message does not list keys.
                PairReason.NO_GLOBAL_NAMESPACE ->
                    "$file: a property keyed '@id' names this element in the cross-model graph, but there " +
                    "is no base to resolve it against, so no owl:sameAs was emitted. Pass --ns-global-id <base IRI>."
                // The key is always "@type", so this message too has no key list.
                PairReason.UNRESOLVED_TYPE ->
                    "$file: a property keyed '@type' resolves to no class IRI, so no extra rdf:type was " +
                    "emitted. Write an absolute IRI, a prefixed name whose prefix --type-mapping declares, " +
                    "or a bare local name with --ns-vocab set."
                PairReason.SPELLED_TWICE ->
                    "$file: ${keys.size} property key(s) are a second spelling of a key already promoted on " +
                    "the same element, so they would have shared one predicate with it: $listed. The colon " +
                    "form wins; these keep their value as a schema:additionalProperty pair. Write each key " +
                    "one way \u2014 a predicate holding two values says nothing about which one the author meant."
            }
            // Each reason produces its own report call, so a run can report up to six lines here.
            report(line)
        }
    }
}
