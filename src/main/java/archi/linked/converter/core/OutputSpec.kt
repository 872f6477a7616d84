/*
 * One artifact to write: the file, its RDF format and its profile, parsed from one -o value
 * written as path[:FORMAT[:PROFILE]]. The format comes from the spec, else --format, else the
 * file's extension; the profile says how much of the conversion the artifact keeps.
 */
package archi.linked.converter.core

import java.io.File

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

/**
 * Where, in which format and with which profile one artifact is written.
 */
data class OutputSpec(val file: File, val format: RDFFormat, val profile: Profile) {

    /**
     * How much of the conversion an artifact keeps. [isFiltering] is false only for [FULL].
     */
    enum class Profile(val id: String, val isFiltering: Boolean) {
        /** Everything. */
        FULL("full", false),
        /** The diagrams and what is on them, without coordinates or styling. */
        NO_GEOMETRY("no-geometry", true),
        /** Which diagrams exist, without their contents. */
        NO_VIEWS("no-views", true),
        /** The architecture alone. */
        NO_DIAGRAMS("no-diagrams", true);

        /** The statements of [model] this profile keeps. */
        fun keeps(model: Model): (Statement) -> Boolean {
            if (this == FULL) return { true }
            val vocab = LinkedArchiVocab.of(SimpleValueFactory.getInstance(), model)
            fun typed(vararg classes: IRI): Set<Resource> = classes.flatMap { model.filter(null, RDF.TYPE, it).subjects() }.toSet()
            val drawn = typed(vocab.archNode, vocab.link)
            val views = typed(vocab.view, vocab.diagram)
            // What a node or link says of the diagram's structure; anything else on it is geometry or styling.
            val structure = setOf(RDF.TYPE, vocab.archVisView, vocab.archElement, vocab.archRelationship, vocab.archVisSource, vocab.archVisTarget)
            return when (this) {
                NO_GEOMETRY -> { st -> st.subject !in drawn || st.predicate in structure }
                NO_VIEWS -> { st -> st.subject !in drawn && st.`object` !in drawn && st.predicate != vocab.inView }
                else -> { st -> st.subject !in drawn && st.`object` !in drawn && st.subject !in views && st.`object` !in views }
            }
        }
    }

    companion object {
        private val FORMATS = mapOf(
            "TRIG" to RDFFormat.TRIG, "TURTLE" to RDFFormat.TURTLE, "JSONLD" to RDFFormat.JSONLD,
            "RDFXML" to RDFFormat.RDFXML, "NTRIPLES" to RDFFormat.NTRIPLES, "NQUADS" to RDFFormat.NQUADS,
        )

        /**
         * Parses each of [outputs]; [format] is the fallback format. An unknown format or
         * profile, or no way to tell the format, is an error; a format that cannot hold the
         * named graphs is accepted and reported through [warn].
         */
        fun fromOptions(outputs: List<String>, format: String?, warn: (String) -> Unit): List<OutputSpec> = outputs.map { raw ->
            val parts = raw.split(':')
            require(parts.size <= 3) { "Output '$raw' is not path[:FORMAT[:PROFILE]]" }
            val path = parts[0]
            val formatToken = parts.getOrElse(1) { "" }
            val profileToken = parts.getOrElse(2) { "" }
            require(path.isNotEmpty()) { "Output '$raw' names no file" }
            val fmt = parseFormat(formatToken.ifEmpty { null } ?: format, raw)
                ?: Rio.getWriterFormatForFileName(path).orElse(null)?.takeIf { it in FORMATS.values }
                ?: throw IllegalArgumentException("Cannot tell the format of output '$raw': name one as path:FORMAT or with --format (${FORMATS.keys.joinToString(" | ")})")
            val profile = if (profileToken.isEmpty()) Profile.FULL else Profile.values().firstOrNull { it.id == profileToken }
                ?: throw IllegalArgumentException("Unknown profile '$profileToken' in output '$raw' (expected ${Profile.values().joinToString(", ") { it.id }})")
            if (!fmt.supportsContexts()) warn("$path: ${fmt.name} cannot hold named graphs, so the model, semantic, views and provenance graphs are merged into one")
            OutputSpec(File(path), fmt, profile)
        }

        private fun parseFormat(token: String?, raw: String): RDFFormat? = token?.let {
            FORMATS[it.uppercase()] ?: throw IllegalArgumentException("Unknown format '$it' in output '$raw' (expected ${FORMATS.keys.joinToString(" | ")})")
        }
    }
}
