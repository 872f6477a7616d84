/*
 * The convert job through ConvertCommand as CliRunner runs it, and the emitter rules it rests on.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.cli.CliRunner
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.OWL
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

class ConvertCommandTest {
    /**
     * One temporary directory per test instance; the tests write their workspace, mapping and
     * output files into it.
     */
    private val dir: File = Files.createTempDirectory("convert").toFile()
    private val vf = SimpleValueFactory.getInstance()
    /**
     * The expected IRI prefix: the --base-iri passed by convert, then c4/, then ws, the name of
     * the workspace file.
     */
    private val base = "https://example.org/c4/ws/"

    /**
     * Every call rewrites the same ws.json, so each test sees only the workspace it wrote last.
     */
    private fun workspace(json: String) = File(dir, "ws.json").apply { writeText(json) }

    /**
     * Every run goes through App and CliRunner, so failures show up as exit codes rather than
     * exceptions.
     */
    private fun convert(vararg args: String) = CliRunner.run(App(), arrayOf("convert", "--base-iri", "https://example.org/") + args)

    /**
     * Person 1 relates to container instance 30 rather than to container 3, its properties spell
     * owner twice, decision 1's status is padded with spaces, and each decision link carries a
     * description naming how the decisions relate.
     */
    private val sample = """
        {"model":{"people":[{"id":"1","name":"User","properties":{"@id":"u-1","owner":"ops",":owner":"ops2"},
          "relationships":[{"id":"r1","sourceId":"1","destinationId":"30"}]}],
          "softwareSystems":[{"id":"2","name":"Sys","containers":[{"id":"3","name":"Api"}]}],
          "deploymentNodes":[{"id":"20","name":"VM","containerInstances":[{"id":"30","containerId":"3"}]}]},
         "views":{"containerViews":[{"key":"c","elements":[{"id":"1"},{"id":"3"}],"relationships":[{"id":"r1"}]}]},
         "documentation":{"decisions":[
           {"id":"1","status":" Superseded ","links":[{"id":"2","description":"Superseded by 2"}]},
           {"id":"2","status":"draft","links":[{"id":"1","description":"supersedes 1"},{"id":"3","description":"is superseded by 3"}]}]}}
    """

    @Test
    fun `converts a workspace and reads the file back`() {
        val ws = workspace(sample)
        val out = File(dir, "out/m.trig")
        assertEquals(0, convert(ws.path, "--ns-vocab", "https://v.example/", "--ns-global-id", "https://g.example/", "-o", out.path))
        val m = out.inputStream().use { Rio.parse(it, "", RDFFormat.TRIG) }
        // Full IRIs pass through unchanged; short forms such as element/3 are resolved against
        // base.
        fun iri(s: String) = vf.createIRI(if (s.contains("://")) s else base + s)
        val c4 = StructurizrVocabulary(vf)
        // A relationship to a container instance ends at the container behind it.
        assertTrue(m.contains(iri("relationship/r1"), iri("https://meta.linked.archi/core#target"), iri("element/3")))
        // Instance 30 also appears as a relationship whose source is its container, element 3.
        assertTrue(m.contains(iri("relationship/30"), iri("https://meta.linked.archi/core#source"), iri("element/3")))
        // Property promotion: '@id' joins the global graph, and of two spellings the colon form wins.
        assertTrue(m.contains(iri("element/1"), OWL.SAMEAS, iri("https://g.example/u-1")))
        assertTrue(m.contains(iri("element/1"), iri("https://v.example/owner"), vf.createLiteral("ops2")))
        assertFalse(m.contains(iri("element/1"), iri("https://v.example/owner"), vf.createLiteral("ops")))
        // Decision states and links.
        assertTrue(m.contains(iri("decision/1"), c4.decisionStatePredicate, iri(StructurizrVocabulary.NS_ARCH_DECISION + "Superseded")))
        assertTrue(m.filter(iri("decision/2"), c4.decisionStatePredicate, null).isEmpty())
        // Decision 1's link 'Superseded by 2' becomes supersededBy, and decision 2's link
        // 'supersedes 1' becomes replaces.
        assertTrue(m.contains(iri("decision/1"), c4.supersededBy, iri("decision/2")))
        assertTrue(m.contains(iri("decision/2"), c4.replaces, iri("decision/1")))
        // The link 'is superseded by 3' is asserted as relatedDecision, pointing at decision 3,
        // which the workspace does not define.
        assertTrue(m.contains(iri("decision/2"), c4.relatedDecision, iri("decision/3")))
    }

    @Test
    fun `user mistakes end in an error and write nothing`() {
        val ws = workspace(sample)
        val out = File(dir, "bad/m.trig")
        // --require-id without --model-id fails.
        assertNotEquals(0, convert(ws.path, "--require-id", "-o", out.path))
        // A single --model-id given for two inputs fails, matching the ModelIdOption rule.
        assertNotEquals(0, convert(ws.path, ws.path, "--model-id", "x", "-o", out.path))
        assertNotEquals(0, convert(File(dir, "missing.json").path, "-o", out.path))
        // A view that lists element 1 twice is rejected.
        val twice = workspace("""{"model":{"people":[{"id":"1","name":"P"}]},"views":{"systemLandscapeViews":[{"key":"v","elements":[{"id":"1"},{"id":"1"}]}]}}""")
        assertNotEquals(0, convert(twice.path, "-o", out.path))
        // None of the four failed runs created the output file.
        assertFalse(out.exists())
    }

    @Test
    fun `a type mapping types custom elements and relationships`() {
        // Custom element 9 carries the metadata queue, the key the mapping's elements section
        // uses.
        val ws = workspace("""{"model":{"people":[{"id":"1","name":"P","relationships":[{"id":"r","sourceId":"1","destinationId":"9"}]}],
            "customElements":[{"id":"9","name":"Q","metadata":"queue"}]}}""")
        val map = File(dir, "tm.yaml").apply {
            // The mapping declares the prefix ex, maps the element queue to ex:Queue, and maps the
            // relationships under using to the class ex:Calls.
            writeText("namespaces:\n  ex: https://x.example/#\nelements:\n  queue: ex:Queue\nrelationships:\n  using:\n    class: ex:Calls\n")
        }
        val out = File(dir, "tm.ttl")
        assertEquals(0, convert(ws.path, "--type-mapping", map.path, "-o", out.path))
        val text = out.readText()
        // The class may be written in full or through the ex prefix, so either spelling passes.
        assertTrue("x.example/#Queue" in text || "ex:Queue" in text)
        assertTrue("ex:Calls" in text)
        File(dir, "bad.yaml").writeText("elements:\n  queue: nope:Queue\n")
        // A prefix the mapping never declares makes the convert fail.
        assertNotEquals(0, convert(ws.path, "--type-mapping", File(dir, "bad.yaml").path, "-o", File(dir, "x.ttl").path))
    }
}
