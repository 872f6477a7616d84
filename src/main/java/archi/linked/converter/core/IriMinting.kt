/*
 * Mints the IRIs of one converted model: every IRI sits under the base IRI, the notation slug and
 * the model id, then a segment naming its kind, so different kinds never share an IRI and the
 * same input always yields the same IRIs. Ids are percent-encoded, so any id is a valid segment.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/**
 * Deterministic IRIs under `<baseIri><notationSlug>/<modelId>/`.
 */
class IriMinting(
    private val vf: ValueFactory,
    baseIri: String,
    notationSlug: String,
    modelId: String,
) {
    private val root = UriUtil.ensureNamespaceTerminator(baseIri) + encode(notationSlug) + "/" + encode(modelId) + "/"

    fun semanticGraphIri(): IRI = iri("graph/semantic")
    fun modelGraphIri(): IRI = iri("graph/model")
    fun viewsGraphIri(): IRI = iri("graph/views")
    fun provenanceGraphIri(): IRI = iri("graph/provenance")
    fun modelIri(): IRI = iri("model")
    fun elementIri(id: String): IRI = iri("element/" + encode(id))
    fun relationshipIri(id: String): IRI = iri("relationship/" + encode(id))
    fun viewIri(id: String): IRI = iri("view/" + encode(id))

    /** The node drawing element [elementId] in the view [viewIri]. */
    fun nodeIri(viewIri: IRI, elementId: String): IRI = vf.createIRI(viewIri.stringValue() + "/node/" + encode(elementId))

    /** The link drawing relationship [relationshipId] in the view [viewIri]. */
    fun linkIri(viewIri: IRI, relationshipId: String): IRI = vf.createIRI(viewIri.stringValue() + "/link/" + encode(relationshipId))

    /** A documentation section of [ownerLocalName]: from its [filename] when given, else its [position]. */
    fun documentationIri(ownerLocalName: String, filename: String?, position: Int): IRI =
        iri("doc/" + encode(ownerLocalName) + (if (filename != null) "/file/" + encode(filename) else "/position/$position"))

    fun decisionIri(id: String): IRI = iri("decision/" + encode(id))

    /** The document holding a decision's text. */
    fun decisionRationaleIri(id: String): IRI = iri("decision/" + encode(id) + "/rationale")

    private fun iri(path: String): IRI = vf.createIRI(root + path)

    companion object {
        /** [text] with every byte outside the IRI's unreserved characters percent-encoded. */
        fun encode(text: String): String = buildString {
            for (b in text.toByteArray(Charsets.UTF_8)) {
                val c = (b.toInt() and 0xFF)
                if (c < 0x80 && (c.toChar().isLetterOrDigit() || c.toChar() in "-._~")) append(c.toChar())
                else append('%').append("%02X".format(c))
            }
        }
    }
}
