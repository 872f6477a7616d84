/*
 * The start: App through CliRunner, as Main runs it.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.cli.CliRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class AppTest {
    @Test
    fun `help lists both commands and an unknown command fails`() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        // Help goes to System.out, so it is captured here and restored in finally for later tests.
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(0, CliRunner.run(App(), arrayOf("--help")))
        } finally {
            System.setOut(saved)
        }
        assertTrue("convert" in out.toString() && "validate" in out.toString())
        // An unknown subcommand is a bad command line, which CliRunner turns into a nonzero exit
        // code.
        assertNotEquals(0, CliRunner.run(App(), arrayOf("bogus")))
    }
}
