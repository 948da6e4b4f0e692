/*
 * Picocli subcommand that checks externalised examples against a spec file and exits with 0 only
 * when every example is valid. A call to call goes straight to run. run first rejects an examples
 * path that is not an existing directory. It then asks validateAllExamples for a verdict, which
 * gets a name-to-result map from ExternalisedExample, prints a numbered report for each example
 * and a summary, and reports whether there were no failures. Any throwable raised during
 * validation is caught and becomes exit code 1.
 */
package io.ralraro.async.core.cli

import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.Utilities
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples"]
)
class ValidateCommand : Callable<Int> {
    @Option(
        names = ["--spec-file"],
        required = true,
        description = ["Specification file path"]
    )
    lateinit var specFile: File

    @Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["External directory with examples"]
    )
    var examplesDir: File? = null

    fun run(): Int {
        // A null examplesDir skips this check and is passed on as a null path; only a supplied
        // path that is not an existing directory fails early with 1.
        if (examplesDir != null && !examplesDir!!.isDirectory) {
            consoleLogWithTag("The provided examples directory '${examplesDir!!.canonicalPath}' is not a directory or it does not exist.")
            return 1
        }

        return try {
            if (validateAllExamples()) {
                0
            } else {
                1
            }
        } catch (t: Throwable) {
            consoleLogWithTag("Failed to validate the example. Reason/s: ${Utilities.exceptionCauseMessage(t)}")
            1
        }
    }

    private fun validateAllExamples(): Boolean {
        val msg = StringBuilder("Validating examples associated with the spec file '${specFile.canonicalPath}'")

        if (examplesDir != null)
            msg.append(" and present in the examples directory '${examplesDir!!.canonicalPath}'")

        logger.log(msg.toString())

        // Info logging is silenced only around the validation call, so its internal logs do not
        // mix into the numbered report printed below.
        logger.disableInfoLogging()

        val results = try {
            ExternalisedExample.validateExamples(specFile, examplesDir?.canonicalPath)
        } finally {
            logger.enableInfoLogging()
        }

        var serialNo = 1

        results.forEach { (exampleName, result) ->
            logger.log("-".repeat(50))
            logger.log("$serialNo. Validation Result for example '$exampleName' - " + newLine)

            if (!result.isSuccess())
                logger.log(result.reportString() + newLine)

            val verdict = if (result.isSuccess()) "VALID" else "INVALID"
            logger.log("Verdict: $verdict")

            serialNo++
        }

        // For example, 5 results with 2 failures print Total 5, Valid 3 and Invalid 2, and the
        // method returns false.
        val validExamples = results.filter { it.value.isSuccess() }
        val invalidExamples = results.filter { !it.value.isSuccess() }

        logger.log("-".repeat(50))

        logger.log("Total examples: ${results.size}")
        logger.log("Valid examples: ${validExamples.size}")
        logger.log("Invalid examples: ${invalidExamples.size}")

        return invalidExamples.isEmpty()
    }

    override fun call(): Int {
        return run()
    }
}
