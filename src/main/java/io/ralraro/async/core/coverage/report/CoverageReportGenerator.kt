/*
 * Builds and writes the JSON coverage report for async tests. generateReport groups interactions
 * by operation id and result file, and turns each group into an entry through buildCoverageEntry.
 * That method calls buildOperation, and through it CoverageStatusCalculator, once per channel and
 * action. Entries with the same specification are then merged and written to reportPath, with
 * progress logged for the execution mode.
 */
package io.ralraro.async.core.coverage.report

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.engine.reporting.CtrfReportBuilder
import io.ralraro.async.core.internal.util.FileUtils
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange2.Action
import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFilePath
import io.ralraro.reporter.generated.dto.coverage.AsyncAPICoverageOperation
import io.ralraro.reporter.generated.dto.coverage.CoverageEntry
import io.ralraro.reporter.generated.dto.coverage.RalraroCoverageReport
import java.io.File

class CoverageReportGenerator(
    private val interactions: List<TestExecutionMetadata>,
    private val executionMode: ExecutionMode = ExecutionMode.TEST,
    private val serviceType: String,
    private val reportPath: String = "build/reports/ralraro/async/coverage-report.json",
    private val config: RalraroConfig
) {

    fun generateReport() {
        consoleLogWithTag("Generating coverage report...", executionMode)

        // The key pairs operationId with resultFile, so the same operation seen in two result
        // files yields two groups.
        val coverageEntries = interactions
            .groupBy { it.asyncResult.operationId to it.resultFile }
            .map { (_, interactions) ->
                val specificationPath = interactions.first().asyncResult.operationId.orEmpty()
                val resultsForFile = interactions.map { it.asyncResult }
                val resultFile = interactions.first().resultFile
                buildCoverageEntry(specificationPath, resultsForFile, resultFile)
            }

        // Entries that point to the same specification are merged into one
        val mergedEntries = coverageEntries
            .groupBy { it.specification }
            .map { (_, entries) ->
                val first = entries.first()
                // Metadata comes from the first entry of each group, and the operation lists are
                // concatenated without deduplication.
                CoverageEntry()
                    .withSpecification(first.specification)
                    .withType(first.type)
                    .withRepository(first.repository)
                    .withBranch(first.branch)
                    .withServiceType(first.serviceType)
                    .withSpecType(first.specType)
                    .withOperations(entries.flatMap { it.operations })
            }

        val report = RalraroCoverageReport()
            .withRalraroConfigPath(getConfigFilePath())
            .withApiCoverage(mergedEntries)

        val file = FileUtils.writeToFile(
            report.asString(),
            reportPath
        )

        consoleLogWithTag(
            "The coverage report is generated at ${file.canonicalPath.replace("\\", "/")}.",
            executionMode
        )
    }

    private fun buildCoverageEntry(
        specification: String,
        results: List<AsyncResult>,
        file: File
    ): CoverageEntry {
        // A result whose exchange, operation, channel or action is null gets a null key part and
        // is dropped at the next check.
        val sendOperations = results
            .groupBy { it.operationExchange?.operation?.channelName to it.operationExchange?.operation?.action }
            .mapNotNull { (channelAndAction, resultsForOperation) ->
                val (channel, action) = channelAndAction
                if (channel == null || action == null) return@mapNotNull null

                buildOperation(specification, channel, action, resultsForOperation)
            }

        // Reply operations are grouped the same way, so a result with a reply adds to both lists
        // and to the counts of both operations.
        val replyOperations = results
            .filter { it.operationExchange?.replyOperation != null }
            .groupBy { it.operationExchange?.replyOperation?.channelName to it.operationExchange?.replyOperation?.action }
            .mapNotNull { (channelAndAction, resultsForOperation) ->
                val (channel, action) = channelAndAction
                if (channel == null || action == null) return@mapNotNull null

                buildOperation(specification, channel, action, resultsForOperation)
            }

        val operations = sendOperations + replyOperations

        // The source is looked up by the result file's name, and its provider, repository and
        // branch fill the entry.
        val extractedInfo = CtrfReportBuilder.findSource(file.name, config)

        // The specification is the first spec of the first test section containing the file name,
        // or empty when none matches.
        val specPath = extractedInfo.test
            ?.find { section -> section.contains(file.name) }
            ?.specs()
            ?.firstOrNull()

        return CoverageEntry()
            .withSpecification(specPath.orEmpty())
            .withType(extractedInfo.provider.toString())
            .withRepository(extractedInfo.repository)
            .withBranch(extractedInfo.branch)
            .withServiceType(serviceType)
            .withSpecType("ASYNCAPI")
            .withOperations(operations)
    }

    private fun buildOperation(
        specification: String,
        channel: String,
        action: Action,
        results: List<AsyncResult>,
    ): AsyncAPICoverageOperation {
        val status = CoverageStatusCalculator.resolveStatus(results, channel, action)
        // The action name is lowercased, and the count is the number of results grouped under this
        // channel and action.
        return AsyncAPICoverageOperation()
            .withOperation(specification)
            .withChannel(channel)
            .withAction(action.name.lowercase())
            .withCoverageStatus(status)
            .withCount(results.size)
    }
}
