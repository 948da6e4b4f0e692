/*
 * Stand-in for the maker's core library report generation (io.ralraro.core.report), which no
 * registry serves: writes a CTRF (Common Test Report Format) JSON file, ctrf-report.json, into the
 * output directory. Each test carries its operation and received messages; the coverage status of
 * every operation is computed from the records reported against it.
 */
package io.ralraro.core.report

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import java.io.File

/**
 * One specification the CTRF report covers, with the run it belongs to and its spec type.
 */
data class CtrfSpecConfig(
    val specification: String,
    val path: String,
    val specType: String,
    val configFile: String
)

/**
 * One config per distinct specification among the results, in order of first appearance.
 */
fun ctrfSpecConfigsFrom(
    ralraroConfig: RalraroConfig,
    results: List<CtrfTestResultRecord>,
    path: String,
    protocol: String
): List<CtrfSpecConfig> =
    results.mapNotNull { it.specification }.distinct().map { specification ->
        CtrfSpecConfig(specification, path, protocol, ralraroConfig.configFile.path)
    }

object ReportGenerator {
    private const val REPORT_FILE_NAME = "ctrf-report.json"

    private val mapper = ObjectMapper().registerKotlinModule()

    fun generateReport(
        testResults: List<CtrfTestResultRecord>,
        startTimestamp: Long,
        endTimestamp: Long,
        ctrfSpecConfigs: List<CtrfSpecConfig>,
        outputDir: File,
        metaVersion: String,
        computeCoverageStatus: List<CtrfTestResultRecord>.() -> CoverageStatus
    ): File {
        val records = synchronized(testResults) { testResults.toList() }
        val tests = records.map { record ->
            mapOf(
                "name" to record.testName(),
                "status" to status(record.result),
                "duration" to record.duration,
                "message" to record.testMessage(),
                "rawStatus" to record.rawStatus,
                "type" to record.testType,
                "tags" to record.tags(),
                "extra" to mapOf(
                    "specification" to record.specification,
                    "repository" to record.repository,
                    "branch" to record.branch,
                    "wip" to record.isWip,
                    "operation" to record.operation,
                    "metadata" to record.extraFields()
                )
            )
        }
        val coverage = records.groupBy { it.operation }.map { (operation, recordsOfOperation) ->
            mapOf(
                "operation" to operation,
                "count" to recordsOfOperation.size,
                "coverageStatus" to recordsOfOperation.computeCoverageStatus()
            )
        }
        val report = mapOf(
            "reportFormat" to "CTRF",
            "specVersion" to "0.0.0",
            "results" to mapOf(
                "tool" to mapOf("name" to "ralraro", "version" to metaVersion),
                "summary" to mapOf(
                    "tests" to records.size,
                    "passed" to records.count { it.result == TestResult.Success },
                    "failed" to records.count { it.result == TestResult.Failed },
                    "skipped" to 0,
                    "pending" to 0,
                    "other" to 0,
                    "start" to startTimestamp,
                    "stop" to endTimestamp
                ),
                "tests" to tests,
                "extra" to mapOf("specConfigs" to ctrfSpecConfigs, "coverage" to coverage)
            )
        )

        val file = File(outputDir, REPORT_FILE_NAME)
        file.absoluteFile.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, report)
        return file
    }

    private fun status(result: TestResult): String = when (result) {
        TestResult.Success -> "passed"
        TestResult.Failed -> "failed"
    }
}
