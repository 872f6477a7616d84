/*
 * Remembers what the views of one conversion have drawn, so a thing drawn twice is caught.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

/**
 * The node and link IRIs drawn so far in one conversion.
 */
class ShapeRegistry {
    private val drawn = HashSet<IRI>()

    /** Records [iri]; false when it was drawn before. */
    fun add(iri: IRI): Boolean = drawn.add(iri)
}
