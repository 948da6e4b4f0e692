/*
 * The command-line start: registers the validate, test and stub commands and exits with the code
 * of the one that ran.
 */
package io.ralraro.async.core.runtime

import io.ralraro.async.core.cli.ValidateCommand
import io.ralraro.async.core.runtime.command.StubCommand
import io.ralraro.async.core.runtime.command.TestCommand
import picocli.CommandLine
import picocli.CommandLine.Command
import kotlin.system.exitProcess

@Command(
    name = "ralraro-async",
    mixinStandardHelpOptions = true,
    description = ["Contract testing and mocking of AsyncAPI specs"],
    subcommands = [ValidateCommand::class, TestCommand::class, StubCommand::class]
)
class RalraroAsyncCommand

fun main(args: Array<String>) {
    exitProcess(CommandLine(RalraroAsyncCommand()).execute(*args))
}
