/*
 * The shared validate command: a converter supplies its default shape and ontology assets and its
 * shape aliases, and this class reads the RDF files given to it, selects shapes from the -s tokens,
 * and validates the data with RDF4J's SHACL sail over a memory store. The ontologies are loaded
 * beside the data so rdfs:subClassOf links count for sh:targetClass and sh:class. It prints whether
 * the data conforms and, if not, one sorted line per violation, and returns 0 or 1.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.validation.PublishedAssets

import java.io.File
import java.util.concurrent.Callable

import org.eclipse.rdf4j.common.exception.ValidationException
import org.eclipse.rdf4j.model.BNode
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.RDF4J
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.eclipse.rdf4j.repository.RepositoryException
import org.eclipse.rdf4j.repository.sail.SailRepository
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.sail.memory.MemoryStore
import org.eclipse.rdf4j.sail.shacl.ShaclSail

import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Validates RDF files against a converter's published SHACL shapes. Subclasses carry the
 * picocli `@Command` annotation and supply the defaults below.
 */
abstract class BaseValidateCommand : Callable<Int> {

    /** The converter this command validates for, for example `structurizr`. */
    abstract val converterId: String

    /** The shape assets validated against when no `-s` token is given. */
    abstract fun defaultShapeAssets(): List<PublishedAssets.Asset>

    /** The ontologies loaded beside the data, so their class hierarchies count. */
    abstract fun defaultOntologyAssets(): List<PublishedAssets.Asset>

    /** Alias tokens, each standing for a list of shape IRIs. */
    abstract fun shapeAliases(): Map<String, List<String>>

    /** Rewrites the raw `-s` tokens before they are resolved, for example `all`. */
    abstract fun expandShapeAliases(tokens: List<String>): List<String>

    /** The RDF files to validate; the format comes from each file's extension. */
    @Parameters(description = ["RDF file(s) to validate (TriG, Turtle, JSON-LD, RDF/XML, N-Triples, N-Quads)."], arity = "1..*")
    lateinit var inputs: List<File>

    @Option(
        names = ["-s", "--shapes"], split = ",",
        description = ["Shapes to validate against: a shape asset name, a shape IRI or an alias, comma-separated or repeated. Default: every default shape asset."],
    )
    /** The shape tokens; empty selects every default shape asset. */
    var shapes: List<String> = emptyList()

    override fun call(): Int {
        inputs.forEach { require(it.exists()) { "Input file not found: ${it.absolutePath}" } }
        val selected = selectShapes(shapes)
        val data = LinkedHashModel()
        for (input in inputs) {
            val format = Rio.getParserFormatForFileName(input.name)
                .orElseThrow { IllegalArgumentException("Unknown RDF format for ${input.path} (expected .trig, .ttl, .jsonld, .rdf, .nt or .nq)") }
            input.inputStream().use { data.addAll(Rio.parse(it, input.toURI().toString(), format)) }
        }
        val report = validate(selected, data)
        if (report == null) {
            println("Conforms: ${inputs.joinToString(", ") { it.path }}")
            return 0
        }
        val lines = report.filter(null, RDF.TYPE, SHACL.VALIDATION_RESULT).subjects()
            .map { resultLine(report, selected, it) }.sorted()
        println("Does not conform: ${lines.size} violation(s)")
        lines.forEach(::println)
        return 1
    }

    /**
     * The shapes [tokens] select from the default shape assets: after [expandShapeAliases], each
     * token is an alias, an asset name (all its shapes) or one shape's IRI (that shape with the
     * nodes it references). No tokens select every default shape asset; an unknown token is an
     * error.
     */
    fun selectShapes(tokens: List<String>): Model {
        val assets = defaultShapeAssets().associate { it.name to PublishedAssets.load(it) }
        val all = LinkedHashModel().apply { assets.values.forEach { addAll(it) } }
        if (tokens.isEmpty()) return all
        val shapeIris = (all.filter(null, RDF.TYPE, SHACL.NODE_SHAPE).subjects() +
            all.filter(null, RDF.TYPE, SHACL.PROPERTY_SHAPE).subjects()).map { it.stringValue() }.toSet()
        val selected = LinkedHashModel()
        for (token in expandShapeAliases(tokens)) {
            val iris = shapeAliases()[token] ?: listOf(token)
            when {
                token in assets -> selected.addAll(assets.getValue(token))
                iris.all { it in shapeIris } -> iris.forEach { addClosure(all, all.subjects().first { s -> s.stringValue() == it }, selected) }
                else -> throw IllegalArgumentException(
                    "Unknown shape token: $token (expected ${(assets.keys + shapeAliases().keys).joinToString(", ")} or a shape IRI)",
                )
            }
        }
        return selected
    }

    // Copies the shape's statements, following blank nodes and referenced shapes.
    private fun addClosure(all: Model, subject: Resource, into: Model) {
        for (st in all.filter(subject, null, null)) {
            if (!into.add(st)) continue
            val o = st.`object`
            if (o is Resource && (o is BNode || all.contains(o, RDF.TYPE, SHACL.PROPERTY_SHAPE))) addClosure(all, o, into)
        }
    }

    // Null when the data conforms, else the SHACL validation report.
    private fun validate(shapes: Model, data: Model): Model? {
        val repo = SailRepository(ShaclSail(MemoryStore()))
        try {
            repo.connection.use { conn ->
                conn.begin()
                conn.add(shapes, RDF4J.SHACL_SHAPE_GRAPH)
                conn.commit()
                conn.begin()
                defaultOntologyAssets().forEach { conn.add(PublishedAssets.load(it)) }
                conn.add(data)
                try {
                    conn.commit()
                } catch (e: RepositoryException) {
                    val cause = e.cause as? ValidationException ?: throw e
                    return cause.validationReportAsModel()
                }
            }
        } finally {
            repo.shutDown()
        }
        return null
    }

    // One line per result: focus node, path, the named shape and the message.
    private fun resultLine(report: Model, shapes: Model, result: Resource): String {
        fun value(p: IRI): Value? = report.filter(result, p, null).objects().firstOrNull()
        val path = value(SHACL.RESULT_PATH)
        val resultMessage = value(SHACL.RESULT_MESSAGE)?.stringValue()
        var shape = value(SHACL.SOURCE_SHAPE)
        // A property shape written as a blank node is named by the node shape holding it: the one
        // whose property has the result's path and message.
        if (shape is BNode && path != null) {
            shape = shapes.filter(null, SHACL.PROPERTY, null).firstOrNull { st ->
                val ps = st.`object` as? Resource
                ps != null && shapes.contains(ps, SHACL.PATH, path) &&
                    shapes.filter(ps, SHACL.MESSAGE, null).objects().all { m -> m.stringValue() == resultMessage }
            }?.subject ?: shape
        }
        val message = resultMessage
            ?: (value(SHACL.SOURCE_CONSTRAINT_COMPONENT) as? IRI)?.localName
        return "  ${value(SHACL.FOCUS_NODE)?.stringValue()} path=${path?.stringValue() ?: "-"} " +
            "shape=${shape?.stringValue()} \u2014 $message"
    }
}
