/*
 * Mints the IRIs of the parts that hang below a subject, such as its property-value nodes.
 */
package archi.linked.converter.core

import java.security.MessageDigest

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

object PartIri {
    /**
     * A property-value node below [subject]: a digest of [id], [name], [value] and
     * [description], so the same inputs give the same IRI and different ones a different IRI.
     */
    fun propertyValue(subject: IRI, id: String?, name: String, value: String?, description: String? = null): IRI {
        // Each field is length-prefixed, so no two field lists join to the same text.
        val text = listOf(id, name, value, description).joinToString("") { it?.let { f -> "${f.length}:$f" } ?: "-" }
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .take(16).joinToString("") { "%02x".format(it) }
        return SimpleValueFactory.getInstance().createIRI(subject.stringValue() + "/property/" + digest)
    }
}
