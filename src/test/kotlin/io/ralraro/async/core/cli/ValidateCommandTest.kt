/*
 * Runs ValidateCommand in-process through picocli against the orders-v3 spec, with example files
 * written into a temporary folder and standard output captured, and checks both the printed report
 * and the exit code. The exit code is 0 when every example is valid, and 1 for an invalid example,
 * for an examples path that is no directory, or for a spec whose asyncapi version is rejected.
 */
package io.ralraro.async.core.cli

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class ValidateCommandTest {
    @TempDir
    lateinit var dir: File

    private val spec = File("src/test/resources/specs/orders-v3.yaml")

    private val good = """{"name": "good", "receive": {"topic": "place-order", "headers": {"orderCorrelationId": "c1"},
        "payload": {"id": 1, "items": [{"name": "pen"}]}}, "send": {"topic": "order-placed", "payload": {"id": 1}}}"""

    @AfterEach
    fun clearExamplesDir() {
        // Cleared after every test so a value of this property cannot carry into the next test.
        System.clearProperty("RALRARO_KAFKA_EXAMPLES_DIR")
    }

    /**
     * Writes each example as <name>.json into one examples folder and returns the exit code
     * together with everything printed during the run.
     */
    private fun validate(specFile: File, examples: Map<String, String>): Pair<Int, String> {
        val examplesDir = File(dir, "examples").apply { mkdirs() }
        examples.forEach { (name, text) -> File(examplesDir, "$name.json").writeText(text) }
        val out = ByteArrayOutputStream()
        val original = System.out
        // Autoflush makes sure all output is in the buffer when it is read; the finally block puts
        // the real stream back even if execute throws.
        System.setOut(PrintStream(out, true))
        try {
            val code = CommandLine(ValidateCommand()).execute("--spec-file", specFile.path, "--examples", examplesDir.path)
            return code to out.toString()
        } finally {
            System.setOut(original)
        }
    }

    @Test
    fun `all valid examples exit 0`() {
        val (code, output) = validate(spec, mapOf("good" to good))
        assertThat(output).contains("1. Validation Result for example 'good'", "Verdict: VALID", "Valid examples: 1")
        assertThat(code).isEqualTo(0)
    }

    @Test
    fun `an invalid example prints its mismatch and exits 1`() {
        // Here id is text instead of an integer, items is empty and the correlation header is left
        // out.
        val bad = """{"name": "bad", "receive": {"topic": "place-order", "payload": {"id": "x", "items": []}},
            "send": {"topic": "order-placed", "payload": {"id": 1}}}"""
        val (code, output) = validate(spec, mapOf("good" to good, "bad" to bad))
        assertThat(output).contains("Verdict: INVALID", ">> payload.id", "Expected integer", "Total examples: 2", "Invalid examples: 1")
        assertThat(code).isEqualTo(1)
    }

    @Test
    fun `an examples path that is not a directory exits 1`() {
        // The validate helper is not used here, so the examples folder is never created.
        val code = CommandLine(ValidateCommand()).execute("--spec-file", spec.path, "--examples", File(dir, "missing").path)
        assertThat(code).isEqualTo(1)
    }

    @Test
    fun `a spec of an unsupported asyncapi version exits 1 with the reason`() {
        // Relies on the spec declaring exactly "asyncapi: 3.0.0"; otherwise the replace does
        // nothing and the spec stays valid.
        val unsupported = File(dir, "spec.yaml").apply { writeText(spec.readText().replace("asyncapi: 3.0.0", "asyncapi: 3.1.0")) }
        val (code, output) = validate(unsupported, mapOf("good" to good))
        assertThat(output).contains("Failed to validate the example", "Invalid spec file")
        assertThat(code).isEqualTo(1)
    }
}
