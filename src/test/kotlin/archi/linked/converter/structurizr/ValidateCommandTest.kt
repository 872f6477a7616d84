/*
 * The validate job through CliRunner, and the shape-token rules of ValidateCommand.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.cli.CliRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SHACL

class ValidateCommandTest {
    private val dir: File = Files.createTempDirectory("validate").toFile()

    /**
     * Captures System.out for one CLI run and returns the exit code together with the printed
     * text, restoring the stream in finally.
     */
    private fun run(vararg args: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try {
            return CliRunner.run(App(), arrayOf(*args)) to out.toString()
        } finally {
            System.setOut(saved)
        }
    }

    @Test
    fun `a converted workspace conforms, and fails without labels`() {
        // The path is resolved against the working directory, so the test expects to run from the
        // project root.
        val ws = File("examples/workspace.json")
        val good = File(dir, "good.trig").path
        val bare = File(dir, "bare.trig").path
        run("convert", ws.path, "--base-iri", "https://example.org/", "-o", good)
        // The same workspace with SKOS labels turned off, so the label shapes have something to
        // report.
        run("convert", ws.path, "--base-iri", "https://example.org/", "--no-emit-skos-labels", "-o", bare)
        assertEquals(0, run("validate", good).first)
        val (code, text) = run("validate", bare)
        assertEquals(1, code)
        // Each result line starts with the focus node followed by a space, and names the node
        // shape that holds a blank-node property shape, so both label shapes appear by name.
        assertTrue("element/1 " in text && "C4ElementLabelShape" in text && "StructurizrElementLabelShape" in text)
    }

    @Test
    fun `shape tokens select aliases, assets and single shapes`() {
        // Called directly rather than through CliRunner, so a bad token surfaces as an
        // IllegalArgumentException.
        val cmd = ValidateCommand()
        // Reduces a selection to the local names of its subjects typed as node or property shapes.
        fun shapes(vararg tokens: String) = cmd.selectShapes(tokens.toList())
            .filter { it.predicate == RDF.TYPE && (it.`object` == SHACL.NODE_SHAPE || it.`object` == SHACL.PROPERTY_SHAPE) }
            .map { it.subject.stringValue().substringAfter('#') }.toSet()
        val every = setOf("C4ElementLabelShape", "UsingShape", "StructurizrElementLabelShape", "DeploymentShape", "DecisionStateShape")
        assertEquals(every, shapes())
        // The all alias and an asset name together give their union, which is still all five
        // shapes.
        assertEquals(every, shapes("all", "c4-shapes"))
        assertEquals(setOf("C4ElementLabelShape", "StructurizrElementLabelShape"), shapes("labels"))
        assertEquals(setOf("DecisionStateShape"), shapes("decision-shapes"))
        // A single shape IRI selects that shape and the statements it references, and no other
        // typed shape.
        assertEquals(setOf("DeploymentShape"), shapes("https://meta.linked.archi/c4/structurizr-shapes#DeploymentShape"))
        assertFailsWith<IllegalArgumentException> { shapes("bogus") }
    }
}
