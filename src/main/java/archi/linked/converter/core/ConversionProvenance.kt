/*
 * The PROV-O side of a conversion: one run of the tool, and what the converted concepts were
 * derived from.
 */
package archi.linked.converter.core

import java.time.Instant

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.RDFS

object ConversionProvenance {
    /** One run of [tool] over sources at [commit], started at [startedAt]. */
    data class Run(val commit: String, val tool: String, val startedAt: Instant)

    private val vf = SimpleValueFactory.getInstance()

    /** The activity IRI of [run] under [baseIri]; every input of one run shares it. */
    fun runIri(baseIri: String, run: Run): IRI =
        vf.createIRI(UriUtil.ensureNamespaceTerminator(baseIri) + "provenance/run/" + IriMinting.encode(run.tool) + "/" + run.startedAt.toEpochMilli())

    /**
     * PROV-O statements in [graph]: each of [derived] was derived from the file at [source] as
     * of its commit, during [run]. Nothing when the source is in no repository.
     */
    fun emitDerivations(graph: IRI, baseIri: String, derived: List<IRI>, source: GitProvenance.Location?, run: Run): List<Statement> {
        if (source == null) return emptyList()
        val entity = vf.createIRI(UriUtil.ensureNamespaceTerminator(baseIri) + "provenance/source/" +
            IriMinting.encode(source.commit) + "/" + source.path.split('/').joinToString("/", transform = IriMinting::encode))
        val out = mutableListOf(
            vf.createStatement(entity, RDF.TYPE, PROV.ENTITY, graph),
            vf.createStatement(entity, RDFS.LABEL, vf.createLiteral("${source.path} at ${source.commit}"), graph),
        )
        for (iri in derived) {
            out += vf.createStatement(iri, PROV.WAS_DERIVED_FROM, entity, graph)
            out += vf.createStatement(iri, PROV.WAS_GENERATED_BY, runIri(baseIri, run), graph)
        }
        return out
    }
}
