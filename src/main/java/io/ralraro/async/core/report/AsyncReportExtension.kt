/*
 * Builds the async test reports from the shared run state held by AsyncTestRunner.RunState after test
 * executions. JUnit calls afterTestExecution, which runs generateReports. That method writes a
 * JUnit XML report, a CTRF report, a coverage report and a test data report. It then asks each
 * protocol's admin client for message counts and prints a pass/fail summary. Every output goes to
 * a fixed path under build/reports/ralraro/async.
 */
package io.ralraro.async.core.report

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.ralraroConfig
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.admin.AdminClient
import io.ralraro.async.core.admin.ServerWithFeatureMetadata
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.engine.reporting.CtrfReportBuilder
import io.ralraro.async.core.engine.reporting.MessageCountReport
import io.ralraro.async.core.coverage.report.CoverageReportGenerator
import io.ralraro.async.core.coverage.report.JunitXmlReport
import io.ralraro.async.core.coverage.report.TestDataReportWriter
import io.ralraro.async.core.coverage.report.TestExecutionMetadata
import io.ralraro.ralraro.core.VersionInfo
import io.ralraro.core.report.ReportGenerator
import io.ralraro.core.report.ctrfSpecConfigsFrom
import java.io.File
import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

/**
 * As a JUnit AfterTestExecutionCallback, this runs after each test method, so the whole report set
 * is rebuilt every time.
 */
class AsyncReportExtension : AfterTestExecutionCallback {
    /**
     * Tags every console line and is passed to each admin client, so all output is attributed to
     * test mode.
     */
    private val executionMode = ExecutionMode.TEST

    override fun afterTestExecution(context: ExtensionContext?) {
        generateReports()
    }

    fun generateReports(version: String = VersionInfo.describe()) {
        // The lock is the list returned by testExecutions(), so it only excludes other code that
        // synchronizes on that same list. Steps run in order, and only the message count step
        // catches its own exceptions. A failure in an earlier report skips the rest, including the
        // summary.
        synchronized(AsyncTestRunner.testResults) {
            writeJUnitXmlReport()

            // The end time is taken after the JUnit XML is written, so the CTRF duration includes
            // that write.
            val endTime = System.currentTimeMillis()
            generateCtrfReport(AsyncTestRunner.testResults, "asyncapi", AsyncTestRunner.startTime, endTime, version)

            val testResults = AsyncTestRunner.testResults
            val config = AsyncTestRunner.ralraroConfig
            CoverageReportGenerator(
                interactions = testResults,
                serviceType = "asyncapi",
                reportPath = "build/reports/ralraro/async/coverage-report.json",
                config = config
            ).generateReport()
            // Each run targets the same path, replacing the earlier run's output.
            TestDataReportWriter(AsyncTestRunner.testResults, AsyncTestRunner.ralraroConfig, "build/reports/ralraro/async/test-data-report.json").writeReport()
            generateMessageCountReports()
            printTestSummary()
        }
    }

        /**
         * Converts each execution into an AsyncTestResultRecord. It derives the spec configs from
         * the run config under the "ASYNCAPI" type and hands both to the shared ReportGenerator.
         */
        private fun generateCtrfReport(
        executions: List<TestExecutionMetadata>,
        specName: String,
        startTime: Long,
        endTime: Long,
        version: String
    ) {
        // The coverage status lambda below keeps only AsyncTestResultRecord entries, so records of
        // any other type do not count toward coverage.
        val records = executions.map { AsyncTestResultRecord.fromExchange(it) }
        val outputFile = "build/reports/ralraro/async/test"
        consoleLogWithTag("Generating async CTRF report...", executionMode)
        val specConfigs = ctrfSpecConfigsFrom(AsyncTestRunner.ralraroConfig, records, specName, "ASYNCAPI")
        val report = CtrfReportBuilder.build(records, specConfigs)
        ReportGenerator.generateReport(
            testResults = records,
            startTimestamp = startTime,
            endTimestamp = endTime,
            ctrfSpecConfigs = report,
            computeCoverageStatus = {
                AsyncTestResultRecord.computeCoverageStatus(filterIsInstance<AsyncTestResultRecord>())
            },
            outputDir = File(outputFile),
            metaVersion = "Ralraro-async$version"
        )
        consoleLogWithTag("The async ctrf report is saved at $outputFile", executionMode)
    }

    private fun writeJUnitXmlReport(): String {
        val outputFile = "build/reports/ralraro/async/TEST-junit-jupiter.xml"
        consoleLogWithTag("Generating JUnitXml report...", executionMode)
        val junitXml = JunitXmlReport(AsyncTestRunner.testResults).toXml()
        consoleLogWithTag("Saving JUnitXml report at $outputFile...", executionMode);
        val file = File(outputFile)
        // mkdirs creates the report directory on the first run; writeText then replaces any
        // earlier XML.
        file.parentFile.mkdirs()
        file.writeText(junitXml)
        return outputFile
    }

    private fun printTestSummary() {
        val totalTests = AsyncTestRunner.testResults.size
        val passedTests = AsyncTestRunner.testResults.filter { it.result().isSuccess() }.size
        // Failed is derived rather than counted, so any result that is not a success counts as
        // failed. For example, 5 executions with 3 successes print Failed: 2.
        val failedTests = totalTests - passedTests

        consoleLogWithTag("Test Summary: ", executionMode)
        consoleLog("Total Tests: $totalTests")
        consoleLog("Passed: $passedTests")
        consoleLog("Failed: $failedTests")
    }
    /**
     * Groups the servers of every executed scenario's feature by protocol. Each protocol gets one
     * admin client, whose hosts are joined with commas, and its own report file, such as
     * kafka-message-count-report.json. For example, two kafka hosts h1 and h2 become "h1,h2".
     */
    fun generateMessageCountReports() {
        try {
            val protocolFeatures = mutableMapOf<String, MutableSet<String>>()
            val protocolServer = mutableMapOf<String, MutableSet<ServerWithFeatureMetadata>>()

            AsyncTestRunner.testResults.forEach { execution ->
                val topic = execution.scenario.topicName
                execution.scenario.asyncSpec.findServers(topic).forEach {
                    protocolFeatures.getOrPut(it.protocol) { mutableSetOf() }.add(topic)
                    protocolServer.getOrPut(it.protocol) { mutableSetOf() }
                        .add(ServerWithFeatureMetadata(it.protocol, AsyncClientServerConfig.loadServer(ralraroConfig(), execution.scenario.asyncSpec, it.protocol, executionMode).host, execution.scenario.asyncSpec.feature()))
                }
            }

            protocolServer.filter {
                it.value.isNotEmpty()
            }.forEach { (protocol, servers) ->
                val host = servers.joinToString(",") { it.host }

                val reportPath = "build/reports/ralraro/async/$protocol-message-count-report.json"
                // mutableSetOf keeps insertion order, so the result file comes from the first
                // server recorded for that protocol. Once the counts are reported, use closes the
                // client.
                AdminClient.FACTORY.createAdminClient(
                    protocol,
                    host,
                    executionMode,
                    servers.first().featureMetadata.spec,
                    ralraroConfig()
                ).use { admin ->
                    val totalMessages = admin.getMessageCounts()
                    val reportBuilder = MessageCountReport(
                        totalMessages,
                        AsyncTestRunner.channelCounts,
                        executionMode,
                        reportPath
                    )
                    reportBuilder.writeSummary()
                    reportBuilder.writeReport()
                }
            }
        } catch (e: Exception) {
            // The exception is logged rather than rethrown, so printTestSummary still runs.
            // Protocols after the failing one get no report.
            consoleLogWithTag("Failed to generate message count report: ${e.message}", executionMode)
        }
    }
}
