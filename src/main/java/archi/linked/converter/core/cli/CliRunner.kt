/*
 * Runs a picocli command and turns a user's mistake into one `Error: ...` line on stderr.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

object CliRunner {
    /**
     * Runs [command] over [args] and returns its exit code: 0 on success, 2 for a bad command
     * line, 1 when the command fails; a failure prints `Error: <message>` and no stack trace.
     */
    fun run(command: Any, args: Array<String>): Int {
        val cmd = CommandLine(command)
        cmd.setParameterExceptionHandler { e, _ ->
            e.commandLine.err.println("Error: ${e.message}")
            2
        }
        cmd.setExecutionExceptionHandler { e, commandLine, _ ->
            commandLine.err.println("Error: ${e.message ?: e.javaClass.simpleName}")
            1
        }
        return cmd.execute(*args)
    }
}
