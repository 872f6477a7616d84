/*
 * Converts one or more Structurizr workspace JSON files into a single RDF model and writes that
 * model to every requested output. run() builds a parser and an emitter that share one reporting
 * callback, and it resolves the output specs before reading any input. For each input it resolves
 * a model id, parses the file, emits RDF with that input's ConversionOptions, and merges the
 * statements and namespaces into one LinkedHashModel. The merged model is checked and written only
 * after every input is done, so all outputs come from the same combined conversion, and every
 * input shares one provenance run.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.ConversionVerifier
import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.ModelIdOption
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.TypeMapping
import archi.linked.converter.core.UriUtil
import archi.linked.converter.core.cli.ProvenanceOptions

import java.io.File

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.slf4j.LoggerFactory

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * mixinStandardHelpOptions makes picocli add --help and --version to this command.
 */
@Command(
    name = "convert",
    mixinStandardHelpOptions = true,
    description = ["Convert Structurizr workspace JSON to Linked.Archi RDF (C4 ontology)."],
)
/**
 * Picocli binds the annotated fields first and then calls run().
 */
class ConvertCommand : Runnable {
    private val log = LoggerFactory.getLogger(ConvertCommand::class.java)

    /**
     * Arity 1..* makes picocli reject a call with no inputs, so the lateinit list is always set
     * before run().
     */
    @Parameters(description = ["Input Structurizr workspace JSON file(s)."], arity = "1..*")
    lateinit var inputs: List<File>

    @Option(
        names = ["-o", "--output"], required = true,
        description = ["Output artifact, as path[:FORMAT[:PROFILE]]. Repeatable: give it several times to write several artifacts from one conversion. FORMAT is TRIG, TURTLE, JSONLD, RDFXML, NTRIPLES or NQUADS, defaulting to the file extension or --format. PROFILE is full, no-geometry, no-views or no-diagrams (default: full): full is everything; no-geometry keeps the diagrams and what is on them but drops coordinates and styling; no-views says which diagrams exist without their contents; no-diagrams is the architecture alone. Example: -o out/m.trig -o out/m.ttl -o out/m-model.ttl:TURTLE:no-diagrams"],
    )
    /**
     * run() parses each raw string into an OutputSpec, with --format as the fallback format.
     */
    lateinit var outputs: List<String>

    @Option(names = ["--format"], description = ["Default output format for any --output that does not name one: TRIG | TURTLE | JSONLD | RDFXML | NTRIPLES | NQUADS. Optional — the file extension is used when neither is given."])
    var format: String? = null

    @Option(names = ["--base-iri"], required = true, description = ["Base IRI for minting resource IRIs."])
    lateinit var baseIri: String

    @Option(names = ["--require-id"], description = ["Fail instead of deriving a model id from the input filename."], defaultValue = "false")
    var requireId: Boolean = false

    @Option(names = ["--model-id"], description = ["Model identifier. Derived from filename if omitted."])
    var modelId: String? = null

    @Option(names = ["--type-mapping"], description = ["Optional YAML type-mapping override."])
    var typeMappingFile: File? = null

    /**
     * Negatable makes --no-include-views turn this off, and fallbackValue makes the bare flag mean
     * true.
     */
    @Option(names = ["--include-views"], description = ["Emit views graph."], defaultValue = "true", negatable = true, fallbackValue = "true")
    var includeViews: Boolean = true

    @Option(names = ["--emit-direct-rel-triples"], description = ["Emit {src} c4:uses {tgt} shortcut triples (default). --no-emit-direct-rel-triples leaves them out."], defaultValue = "true", negatable = true, fallbackValue = "true")
    var emitDirectRelTriples: Boolean = true

    @Option(names = ["--emit-skos-labels"], description = ["Emit skos:prefLabel."], defaultValue = "true", negatable = true, fallbackValue = "true")
    var emitSkosLabels: Boolean = true

    @Option(names = ["--label-language"], description = ["BCP-47 language tag for skos:prefLabel literals (default: \${DEFAULT-VALUE})."], defaultValue = "en")
    var labelLanguage: String = "en"

    @Option(
        names = ["--emit-identifiers", "--emit-skos-notation"],
        description = ["Write the identifier a source gives a thing as dcterms:identifier, and the name composed for a thing it gives none as skos:notation. --emit-skos-notation, this option's name up to 1.3.0, is still accepted."],
        defaultValue = "true", negatable = true, fallbackValue = "true",
    )
    /**
     * Both option names bind to this one field.
     */
    var emitIdentifiers: Boolean = true

    // Where properties the converter can lift as-is but no existing ontology defines are minted.
    @Option(names = ["--ns-vocab"], description = ["Base IRI for workspace 'properties' keys with no published term — architect, leanIXUrl, runwayUrl and the rest, which are chosen per organisation so no ontology can declare them. Without this they are still emitted, as schema:additionalProperty pairs rather than as predicates you can query."])
    var nsVocab: String? = null

    // Where the cross-model `@id` join band lands.
    @Option(names = ["--ns-global-id"], description = ["Base IRI for the cross-model graph. A property keyed '@id' becomes owl:sameAs <base><value>, joining this element to the same thing described in LeanIX, ArchiMate or Backstage."])
    var nsGlobalId: String? = null

    @Option(
        names = ["--iri-from-dsl-identifier"],
        description = ["Mint element IRIs from structurizr.dsl.identifier where the workspace supplies one, instead of the numeric export id. Stable across re-exports, but it MOVES every affected IRI — an identity change, so re-convert rather than flipping this on a published graph."],
        defaultValue = "false",
    )
    /**
     * Off by default, so element IRIs keep using the numeric export id unless this is asked for.
     */
    var iriFromDslIdentifier: Boolean = false

    @Mixin
    var provenanceOptions: ProvenanceOptions = ProvenanceOptions()

    override fun run() {
        // Each message goes to both the logger and stderr, so it still shows when no logging is
        // configured.
        val report: (String) -> Unit = { msg ->
            log.info(msg)
            System.err.println("[INFO] $msg")
        }
        val parser = StructurizrParser(report)
        val emitter = LinkedArchiEmitter(report)
        // The type mapping is loaded once and shared by every input.
        val mapping = TypeMapping.loadOrEmpty(typeMappingFile)

        // Warnings found while resolving outputs use a separate WARN callback rather than the INFO
        // report.
        val outputSpecs = OutputSpec.fromOptions(outputs, format) { msg ->
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }

        // The model holds a set of statements, so a statement emitted by two inputs is kept only
        // once.
        val all: Model = LinkedHashModel()

        // One provenance run, resolved from the first input, describes this conversion rather than each input.
        val run = inputs.firstOrNull()?.let { provenanceOptions.resolve(it, "structurizr2linkedarchi") }

        // The explicit id is resolved once from --model-id and the input count, before any
        // per-input id is derived.
        val explicitId = ModelIdOption.resolve(modelId, inputs.size, false, false)

        for (input in inputs) {
            // If the second of two inputs is missing, require throws after the first is parsed,
            // and nothing is written because writing happens after the loop.
            require(input.exists()) { "Input file not found: ${input.absolutePath}" }
            // Uses the explicit id when one exists and otherwise works from the file, with
            // --require-id passed through.
            val modelId = DeclaredIdentity.modelId(explicitId, input, requireId, false)

            val model = parser.parse(input, modelId)
            // The two namespace bases go through ensureNamespaceTerminator before they reach the
            // emitter.
            val opts = ConversionOptions(
                inputFile = input,
                baseIri = baseIri,
                modelId = modelId,
                typeMapping = mapping,
                emitSkosLabels = emitSkosLabels,
                labelLanguage = labelLanguage,
                emitIdentifiers = emitIdentifiers,
                emitDirectRelTriples = emitDirectRelTriples,
                includeViews = includeViews,
                nsVocab = nsVocab?.let { UriUtil.ensureNamespaceTerminator(it) },
                nsGlobalId = nsGlobalId?.let { UriUtil.ensureNamespaceTerminator(it) },
                iriFromDslIdentifier = iriFromDslIdentifier,
                runProvenance = run,
            )
            val rdf = emitter.emit(model, opts)
            // Namespaces are copied separately because addAll copies only the statements.
            for (ns in rdf.namespaces) all.setNamespace(ns)
            all.addAll(rdf)
            // The counts come from the parsed model, not from the emitted triples.
            log.info("Converted: {} ({} elements, {} relationships, {} views)", input.name, model.elements.size, model.relationships.size, model.views.size)
        }

        // The verifier checks the merged model, and the file names are joined for its messages,
        // e.g. "a.json, b.json".
        ConversionVerifier.reportOwnContract(all, inputs.joinToString(", ") { it.name }, report = { msg ->
            log.warn(msg)
            System.err.println("[WARN] $msg")
        })
        // The callback runs once for each artifact written, with that artifact's triple count.
        RdfIo.writeAll(all, outputSpecs) { os, triples ->
            log.info("Done. {} triples → {}", triples, os.file.absolutePath)
            // A profile tag such as " [no-diagrams]" is added only when the profile filters.
            System.err.println("Converted OK — $triples triples → ${os.file.absolutePath}${if (os.profile.isFiltering) " [${os.profile.id}]" else ""}")
        }
    }
}
