/*
 * Compares, per topic, how many messages the brokers hold with how many were expected, writes the
 * comparison as JSON and logs a summary of it.
 */
package io.ralraro.async.core.engine.reporting

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import java.io.File

class MessageCountReport(
    private val actualCounts: Map<String, Int>,
    private val expectedCounts: Map<String, Int>,
    private val executionMode: ExecutionMode,
    private val reportFileName: String
) {
    /**
     * Every topic that is either expected or present on a broker, expected ones first; a topic
     * missing on one side counts 0 there.
     */
    private fun rows(): List<Map<String, Any>> {
        val expected = synchronized(expectedCounts) { expectedCounts.toMap() }
        return (expected.keys + actualCounts.keys).map { topic ->
            val expectedCount = expected[topic] ?: 0
            val actualCount = actualCounts[topic] ?: 0
            mapOf(
                "topic" to topic,
                "expected" to expectedCount,
                "actual" to actualCount,
                "matches" to (expectedCount == actualCount)
            )
        }
    }

    fun writeReport() {
        val file = File(reportFileName)
        file.absoluteFile.parentFile.mkdirs()
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, mapOf("topics" to rows()))
        consoleLogWithTag("The message count report is saved at $reportFileName", executionMode)
    }

    fun writeSummary() {
        consoleLogWithTag("Message counts (topic: expected / actual):", executionMode)
        rows().forEach { row ->
            val mismatch = if (row["matches"] == true) "" else " (mismatch)"
            consoleLog("  ${row["topic"]}: ${row["expected"]} / ${row["actual"]}$mismatch")
        }
    }

    companion object {
        fun reportNameFor(mode: ExecutionMode): String =
            "build/reports/ralraro/async/${mode.name.lowercase()}-message-count-report.json"
    }
}
