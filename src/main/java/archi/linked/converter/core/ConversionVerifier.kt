/*
 * Checks a converted model against what the converter promises of its own output, and reports
 * each kind of breach once, with a count and the inputs it came from.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF

object ConversionVerifier {
    /**
     * Checks [model]: every qualified relationship has exactly one source and one target, every
     * model concept is `inModel` exactly one model, and every model comes from one input file.
     * Reports each kind of breach once through [report], naming [sourceName]; says nothing when
     * all holds, and never throws.
     */
    fun reportOwnContract(model: Model, sourceName: String, report: (String) -> Unit) {
        try {
            val vocab = LinkedArchiVocab.of(SimpleValueFactory.getInstance(), model)
            val models = model.filter(null, RDF.TYPE, vocab.model).subjects()
            fun count(s: Resource, p: IRI) = model.filter(s, p, null).objects().size
            fun breach(subjects: Collection<Resource>, what: String, advice: String) {
                if (subjects.isNotEmpty()) report("$sourceName: ${subjects.size} $what: ${subjects.take(5).joinToString(", ")}${if (subjects.size > 5) ", …" else ""}. $advice")
            }
            val relationships = model.filter(null, RDF.TYPE, vocab.qualifiedRelationship).subjects()
            breach(relationships.filter { count(it, vocab.source) != 1 || count(it, vocab.target) != 1 },
                "qualified relationship(s) do not have exactly one source and one target",
                "Two inputs may share a model id, so their relationships share IRIs.")
            breach(model.filter(null, RDF.TYPE, vocab.modelConcept).subjects().filter { c ->
                model.filter(c, vocab.inModel, null).objects().let { it.size != 1 || it.first() !in models }
            }, "model concept(s) are not inModel exactly one model", "Two inputs may share a model id, so their concepts share IRIs.")
            breach(models.filter { count(it, PROV.HAD_PRIMARY_SOURCE) > 1 },
                "model(s) were converted from more than one input",
                "Inputs with one model id are merged into one model; rename an input so each has its own id.")
        } catch (e: Exception) {
            report("$sourceName: the output could not be checked: ${e.message}")
        }
    }
}
