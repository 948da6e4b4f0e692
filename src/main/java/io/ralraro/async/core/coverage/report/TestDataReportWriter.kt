/*
 * Writes the test data report: for each executed scenario, the spec it came from, its channels,
 * whether it passed, how long it took and the messages actually received, as JSON.
 */
package io.ralraro.async.core.coverage.report

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.message.MessageValue
import io.ralraro.core.RalraroConfig
import java.io.File

/**
 * Maps each execution, in list order, to an entry holding its scenario's name and channels, the
 * spec path, the pass flag, the elapsed duration, the received message and reply, and any failure
 * text. The entries are then written as pretty-printed JSON at reportPath, together with the
 * config file path.
 */
class TestDataReportWriter(
    private val executions: List<TestExecutionMetadata>,
    private val config: RalraroConfig,
    private val reportPath: String
) {
    fun writeReport() {
        // A missing actual message or reply becomes null, and a blank report text becomes a null
        // failure.
        val tests = executions.map { execution ->
            val result = execution.asyncResult
            mapOf(
                "name" to execution.scenario.exchangeName,
                "specification" to execution.resultFile.path,
                "operationId" to result.operationId,
                "channel" to execution.scenario.topicName,
                "replyChannel" to execution.scenario.targetTopic,
                "passed" to result.isSuccess,
                "durationMs" to execution.duration.elapsed,
                "message" to result.actualMessage?.let { messageData(it) },
                "replyMessage" to result.actualReplyMessage?.let { messageData(it) },
                "failure" to result.reportText.ifBlank { null }
            )
        }
        val file = File(reportPath)
        // The absolute path guarantees a parent even for a bare file name, and creating the
        // folders first lets the write succeed in a fresh build directory.
        file.absoluteFile.parentFile.mkdirs()
        ObjectMapper().writerWithDefaultPrettyPrinter()
            .writeValue(file, mapOf("configFile" to config.configFile.path, "tests" to tests))
    }

    /**
     * Headers and payload are taken as the strings that MessageValue's own methods return.
     */
    private fun messageData(message: MessageValue): Map<String, Any> = mapOf(
        "topic" to message.topic,
        "headers" to message.headersAsStrings(),
        "payload" to message.payloadAsString()
    )
}
