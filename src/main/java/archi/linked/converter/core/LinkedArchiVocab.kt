/*
 * The Linked.Archi core and core-vis IRIs the emitters write, built once per conversion from the
 * two namespaces the options give. The core namespace is written with the prefix `arch`, the
 * core-vis one with `archvis`.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF

/**
 * Core (`arch:`) and core-vis (`archvis:`) vocabulary.
 */
class LinkedArchiVocab(vf: ValueFactory, nsCore: String, nsCoreVis: String) {
    // Core: models, concepts and their relationships
    val model: IRI = vf.createIRI(nsCore, "Model")
    val modelConformsToMetamodel: IRI = vf.createIRI(nsCore, "conformsToMetamodel")
    val element: IRI = vf.createIRI(nsCore, "Element")
    val modelConcept: IRI = vf.createIRI(nsCore, "ModelConcept")
    val inModel: IRI = vf.createIRI(nsCore, "inModel")
    val schemaKeywords: IRI = vf.createIRI("https://schema.org/keywords")
    val hasPart: IRI = vf.createIRI(nsCore, "hasPart")
    val association: IRI = vf.createIRI(nsCore, "Association")
    val qualifiedRelationship: IRI = vf.createIRI(nsCore, "QualifiedRelationship")
    val source: IRI = vf.createIRI(nsCore, "source")
    val target: IRI = vf.createIRI(nsCore, "target")
    val qualifiedAssociation: IRI = vf.createIRI(nsCore, "qualifiedAssociation")
    val associatedWith: IRI = vf.createIRI(nsCore, "associatedWith")
    val rdfReifies: IRI = vf.createIRI(RDF.NAMESPACE, "reifies")

    // Core: views
    val view: IRI = vf.createIRI(nsCore, "View")
    val diagram: IRI = vf.createIRI(nsCore, "Diagram")
    val dctIsPartOf: IRI = DCTERMS.IS_PART_OF
    val viewConformsToViewpoint: IRI = vf.createIRI(nsCore, "conformsToViewpoint")
    val inView: IRI = vf.createIRI(nsCore, "inView")

    // Core: the model's folders and the graphs its provenance names
    val folder: IRI = vf.createIRI(nsCore, "Folder")
    val hasFolder: IRI = vf.createIRI(nsCore, "hasFolder")
    val hasMember: IRI = vf.createIRI(nsCore, "hasMember")
    val conceptGraph: IRI = vf.createIRI(nsCore, "conceptGraph")
    val catalogGraph: IRI = vf.createIRI(nsCore, "catalogGraph")

    // Core-vis: what a diagram draws
    val archNode: IRI = vf.createIRI(nsCoreVis, "Node")
    val link: IRI = vf.createIRI(nsCoreVis, "Link")
    val archVisView: IRI = vf.createIRI(nsCoreVis, "view")
    val archElement: IRI = vf.createIRI(nsCoreVis, "element")
    val archRelationship: IRI = vf.createIRI(nsCoreVis, "relationship")
    val archVisSource: IRI = vf.createIRI(nsCoreVis, "source")
    val archVisTarget: IRI = vf.createIRI(nsCoreVis, "target")

    companion object {
        const val PREFIX_CORE = "arch"
        const val PREFIX_CORE_VIS = "archvis"
        private const val NS_CORE = "https://meta.linked.archi/core#"
        private const val NS_CORE_VIS = "https://meta.linked.archi/core-vis#"

        /** The vocabulary under the namespaces [model] declares for `arch` and `archvis`, else the published ones. */
        fun of(vf: ValueFactory, model: Model) = LinkedArchiVocab(
            vf,
            model.getNamespace(PREFIX_CORE).map { it.name }.orElse(NS_CORE),
            model.getNamespace(PREFIX_CORE_VIS).map { it.name }.orElse(NS_CORE_VIS),
        )
    }
}
