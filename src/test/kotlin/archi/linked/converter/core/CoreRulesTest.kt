/*
 * The output-spec and model-id rules the convert job rests on.
 */
package archi.linked.converter.core

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.RDFFormat

class CoreRulesTest {
    @Test
    fun `output specs take the format from the spec, then --format, then the extension`() {
        // Warnings from both fromOptions calls collect here, so the count checked at the end
        // covers all four specs.
        val warnings = mutableListOf<String>()
        val specs = OutputSpec.fromOptions(listOf("a.ttl:NQUADS:no-views", "b.out", "c.ttl"), "trig", warnings::add)
        assertEquals(listOf(RDFFormat.NQUADS, RDFFormat.TRIG, RDFFormat.TRIG), specs.map { it.format })
        assertEquals(OutputSpec.Profile.NO_VIEWS, specs[0].profile)
        // With no --format the extension decides, and .ttl gives TURTLE.
        val plain = OutputSpec.fromOptions(listOf("d.ttl"), null, warnings::add).single()
        assertEquals(RDFFormat.TURTLE, plain.format)
        assertEquals(1, warnings.size)
        // An unknown extension, an unknown format name and an unknown profile name are each
        // rejected.
        assertFailsWith<IllegalArgumentException> { OutputSpec.fromOptions(listOf("e.xyz"), null) {} }
        assertFailsWith<IllegalArgumentException> { OutputSpec.fromOptions(listOf("e.ttl:FOO"), null) {} }
        assertFailsWith<IllegalArgumentException> { OutputSpec.fromOptions(listOf("e.ttl:TURTLE:bar"), null) {} }
    }

    @Test
    fun `each profile keeps what its help says`() {
        val a = "https://meta.linked.archi/core#"
        val v = "https://meta.linked.archi/core-vis#"
        fun iri(s: String) = SimpleValueFactory.getInstance().createIRI(s)
        // Six statements: an element placed in a view, the view itself, and a diagram node that
        // points at the element and carries an x value.
        val model = ModelBuilder().setNamespace("arch", a).setNamespace("archvis", v)
            .subject("urn:e").add(RDF.TYPE, iri("${a}Element")).add("${a}inView", iri("urn:v"))
            .subject("urn:v").add(RDF.TYPE, iri("${a}View"))
            .subject("urn:n").add(RDF.TYPE, iri("${v}Node")).add("${v}element", iri("urn:e")).add("${v}x", 10)
            .build()
        // Counts how many of the six statements a profile's keeps filter accepts; each narrower
        // profile keeps fewer, from 6 down to 1.
        fun kept(p: OutputSpec.Profile) = model.count(p.keeps(model))
        assertEquals(6, kept(OutputSpec.Profile.FULL))
        assertEquals(5, kept(OutputSpec.Profile.NO_GEOMETRY))
        assertEquals(2, kept(OutputSpec.Profile.NO_VIEWS))
        assertEquals(1, kept(OutputSpec.Profile.NO_DIAGRAMS))
    }

    @Test
    fun `model ids are explicit, required or derived from the file name`() {
        // With no id given, resolve returns null rather than failing, even for two inputs.
        assertEquals(null, ModelIdOption.resolve(null, 2, false, false))
        // A blank id and one id shared by two inputs are both rejected.
        assertFailsWith<IllegalArgumentException> { ModelIdOption.resolve(" ", 1, false, false) }
        assertFailsWith<IllegalArgumentException> { ModelIdOption.resolve("m", 2, false, false) }
        assertEquals("m", DeclaredIdentity.modelId("m", File("a.json"), true, false))
        // With the third argument true, a missing id is an error instead of being derived from the
        // file name.
        assertFailsWith<IllegalArgumentException> { DeclaredIdentity.modelId(null, File("a.json"), true, false) }
        // Derived ids drop the directory and the extension, and the space and the # each become a
        // hyphen.
        assertEquals("my-shop-v1", DeclaredIdentity.modelId(null, File("dir/my shop#v1.json"), false, false))
        // Encoding removes both the slash and the space from a name used in an IRI.
        assertTrue(IriMinting.encode("a/b c").let { "/" !in it && " " !in it })
    }
}
