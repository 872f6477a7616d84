/*
 * Runs App through CliRunner, then exits the process with the status code it returns.
 */
package archi.linked.converter.structurizr

import archi.linked.converter.core.cli.CliRunner
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(CliRunner.run(App(), args))
}
