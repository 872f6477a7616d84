/*
 * The part every Linked.Archi emitter shares: the value factory, the namespaces, the model's
 * identity, its standard folders, the check that a view draws each thing once, and the PROV-O
 * that says where the model came from. A notation's emitter extends it and writes its concepts.
 */
package archi.linked.converter.core

import java.io.File

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.RDFS
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD

/**
 * Base of a notation's emitter; [notationSlug] is the IRI segment that names the notation.
 */
open class BaseLinkedArchiEmitter(val notationSlug: String) {

    /** The model's folders for elements, relationships and views. */
    data class StandardFolders(val elements: IRI, val relationships: IRI, val views: IRI)

    protected val vf: ValueFactory = SimpleValueFactory.getInstance()

    /** The id of the model being emitted. */
    protected var modelId: String = ""
        private set

    /** Starts a new conversion of model [modelId]. */
    protected fun resetState(modelId: String) {
        this.modelId = modelId
    }

    /** Declares the core, core-vis, W3C and schema.org prefixes and the type mapping's namespaces. */
    protected fun registerNamespaces(mb: ModelBuilder, coreOpts: ConversionOptions) {
        mb.setNamespace(LinkedArchiVocab.PREFIX_CORE, coreOpts.nsCore)
        mb.setNamespace(LinkedArchiVocab.PREFIX_CORE_VIS, coreOpts.nsCoreVis)
        mb.setNamespace(RDF.NS)
        mb.setNamespace(RDFS.NS)
        mb.setNamespace(XSD.NS)
        mb.setNamespace(SKOS.NS)
        mb.setNamespace(DCTERMS.NS)
        mb.setNamespace(PROV.NS)
        mb.setNamespace("schema", "https://schema.org/")
        coreOpts.typeMapping.namespaces.forEach { (prefix, ns) -> mb.setNamespace(prefix, ns) }
    }

    /** The model's id in [gModel], and the model as a PROV entity in [gProv]. */
    protected fun emitModelIdentity(mb: ModelBuilder, mint: IriMinting, gModel: IRI, gProv: IRI) {
        mb.namedGraph(gModel).subject(mint.modelIri()).add(DCTERMS.IDENTIFIER, vf.createLiteral(modelId))
        mb.namedGraph(gProv).subject(mint.modelIri()).add(RDF.TYPE, PROV.ENTITY)
    }

    /** The model's three folders in [gModel], each held by the model. */
    protected fun emitStandardFolders(mb: ModelBuilder, gModel: IRI, coreVocab: LinkedArchiVocab, mint: IriMinting, modelId: String): StandardFolders {
        fun folder(name: String, label: String): IRI {
            val iri = vf.createIRI(mint.modelIri().stringValue() + "/folder/" + name)
            mb.namedGraph(gModel).subject(iri)
                .add(RDF.TYPE, coreVocab.folder)
                .add(RDFS.LABEL, vf.createLiteral(label))
            mb.namedGraph(gModel).subject(mint.modelIri()).add(coreVocab.hasFolder, iri)
            return iri
        }
        return StandardFolders(folder("elements", "Elements"), folder("relationships", "Relationships"), folder("views", "Views"))
    }

    /** Files [iri] in [folder]. */
    protected fun emitFolderMember(mb: ModelBuilder, graph: IRI, coreVocab: LinkedArchiVocab, folder: IRI, iri: IRI) {
        mb.namedGraph(graph).subject(folder).add(coreVocab.hasMember, iri)
    }

    /** [text] tagged with language [lang], or plain when no language is given. */
    protected fun labelLiteral(text: String, lang: String): Literal =
        if (lang.isBlank()) vf.createLiteral(text) else vf.createLiteral(text, lang)

    /**
     * Fails the conversion when view [viewId] draws one of [ids] twice, or draws what another
     * view with the same key drew: [shapes] is shared by every view of the conversion.
     */
    protected fun requireDrawnOnce(viewId: String, kind: String, ids: List<String>, shapes: ShapeRegistry, mint: (String) -> IRI) {
        for (id in ids) {
            require(shapes.add(mint(id))) {
                "View '$viewId' draws $kind '$id' more than once (a view draws each $kind once, and each view has its own key)"
            }
        }
    }

    /**
     * PROV-O for the model in [gProv]: its source file, the graphs holding its concepts and its
     * catalog, and, when [derivedFromRunProvenance] is given, the run that generated it.
     */
    protected fun emitProvenance(
        mb: ModelBuilder,
        gProv: IRI,
        baseIri: String,
        modelIri: IRI,
        coreVocab: LinkedArchiVocab,
        inputFile: File,
        containedConceptGraphs: List<IRI>,
        catalogGraphs: List<IRI>,
        derivedFromRunProvenance: ConversionProvenance.Run?,
    ) {
        val model = mb.namedGraph(gProv).subject(modelIri)
            .add(PROV.HAD_PRIMARY_SOURCE, vf.createIRI(inputFile.absoluteFile.toURI().toString()))
        containedConceptGraphs.forEach { model.add(coreVocab.conceptGraph, it) }
        catalogGraphs.forEach { model.add(coreVocab.catalogGraph, it) }
        val run = derivedFromRunProvenance ?: return
        val activity = ConversionProvenance.runIri(baseIri, run)
        mb.namedGraph(gProv).subject(modelIri).add(PROV.WAS_GENERATED_BY, activity)
        mb.namedGraph(gProv).subject(activity)
            .add(RDF.TYPE, PROV.ACTIVITY)
            .add(PROV.STARTED_AT_TIME, vf.createLiteral(run.startedAt.toString(), XSD.DATETIME))
            .add(RDFS.LABEL, vf.createLiteral("${run.tool} at ${run.commit}"))
    }
}
