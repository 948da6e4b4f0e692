/*
 * Writes the mock usage report: for each spec the mock served, and each of its topics, how many
 * requests it received, replies it published and invalid messages it rejected. Topics that saw no
 * traffic are listed with zero counts, from the placeholder entries the mock seeds for them.
 */
package io.ralraro.async.core.engine.reporting.usage

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.RalraroConfig
import java.io.File
import java.time.Instant

class MockUsageReport(
    private val ralraroConfig: RalraroConfig,
    private val replies: List<MessageValue>,
    private val requests: List<MessageValue>,
    private val invalids: List<MessageValue>,
    private val mockName: String,
    private val reportPath: String,
) {
    fun writeReport() {
        val file = File(reportPath)
        file.absoluteFile.parentFile.mkdirs()
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, report())
        consoleLogWithTag("The mock usage report is saved at $reportPath", ExecutionMode.MOCK)
    }

    private fun report(): Map<String, Any> {
        val kinds = mapOf("requests" to snapshot(requests), "replies" to snapshot(replies), "invalid" to snapshot(invalids))
        val all = kinds.values.flatten()
        val specs = all.groupBy { specificationOf(it) }.map { (specification, messagesOfSpec) ->
            val topics = messagesOfSpec.map { it.topic }.distinct().map { topic ->
                val counts = kinds.mapValues { (_, messages) ->
                    messages.count { it.topic == topic && specificationOf(it) == specification && !it.isEmptyMessage() }
                }
                val operations = messagesOfSpec.filter { it.topic == topic }
                    .mapNotNull { (it.metadataForReport["operation"] as? Operation)?.name }.distinct()
                mapOf("topic" to topic) + counts + mapOf("operations" to operations)
            }
            mapOf("specification" to specification, "topics" to topics)
        }
        return mapOf(
            "mockName" to mockName,
            "configFile" to ralraroConfig.configFile.path,
            "generatedAt" to Instant.now().toString(),
            "specs" to specs,
        )
    }

    /**
     * The mock keeps adding to its lists from subscriber threads under a lock on each list, so
     * they are copied under the same lock.
     */
    private fun snapshot(messages: List<MessageValue>): List<MessageValue> = synchronized(messages) { messages.toList() }

    private fun specificationOf(message: MessageValue): String =
        (message.metadataForReport["specification"] as? AsyncSpec)?.executionInfo?.filePathFromConfig ?: "Unknown"
}
