/*
 * Builds and runs asynchronous contract tests as JUnit dynamic tests. runTests records the start
 * time and loads a lazy sequence of message exchangers from the configured specs. It then checks
 * that every broker those exchangers need is reachable, tallies channel names, and wraps each
 * exchanger in a dynamic test that calls runScenario. The companion object holds results, channel
 * counts and the start time, all shared by every implementing class, and runScenario appends one
 * metadata record per executed scenario. Because the scenario sequence is lazy and walked three
 * times, each pass reloads the specs.
 */
package io.ralraro.async.core.report

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.runtime.RunMode
import io.ralraro.async.core.admin.AdminClient
import io.ralraro.async.core.admin.ServerWithFeatureMetadata
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.config.ralraroConfig
import io.ralraro.async.core.config.testSpecExecutionInfos
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.coverage.report.Duration
import io.ralraro.async.core.coverage.report.TestExecutionMetadata
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange.MessageExchanger
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import java.util.stream.Stream
import kotlin.streams.asStream
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(AsyncReportExtension::class)
interface AsyncTestRunner {
    /**
     * Defaults to test mode; this value is passed to the log calls, to spec loading, to broker
     * admin creation and to each exchanger.
     */
    val executionMode: ExecutionMode
        get() = ExecutionMode.TEST

    /**
     * The mutable state lives in the companion, so results and counts accumulate across every run
     * in the same JVM.
     */
    companion object RunState {
        val testResults = mutableListOf<TestExecutionMetadata>()
        val channelCounts = mutableMapOf<String, Int>()

        /**
         * Zero until runTests sets it to the wall-clock time at the start of a run.
         */
        var startTime: Long = 0

        /**
         * Read once when the companion is first initialised, then reused for every broker check
         * and exchanger.
         */
        val ralraroConfig: RalraroConfig = ralraroConfig()
    }

    fun runTests(): Stream<DynamicTest> {
        RunState.startTime = System.currentTimeMillis()

        // The broker check runs before any dynamic test exists, so an unreachable server fails the
        // whole test factory rather than individual tests.
        val scenarios = loadScenarios().also { checkServersRunning(it) }.also { countChannels(it) }
        return toDynamicTests(scenarios)
    }

    /**
     * Runs one check per message found on each scenario's topic, with no de-duplication, so a host
     * shared by several scenarios is probed once per occurrence. The admin client is closed by use
     * after each probe, and any failure is logged and rethrown.
     */
    private fun checkServersRunning(scenarios: Sequence<MessageExchanger>) {
        scenarios
            .flatMap { scenario ->
                scenario.asyncSpec.findServers(scenario.topicName).map {
                    val host = AsyncClientServerConfig.loadServer(RunState.ralraroConfig, scenario.asyncSpec, it.protocol, executionMode).host
                    ServerWithFeatureMetadata(it.protocol, host, scenario.asyncSpec.feature())
                }
            }
            .forEach { (protocol, host, featureMetadata) ->
                try {
                    consoleLogWithTag("Checking if $protocol server(s) is running at: $host", executionMode)
                    val isAvailable = AdminClient.FACTORY
                        .createAdminClient(protocol, host, executionMode, featureMetadata.spec, RunState.ralraroConfig)
                        .use {
                            it.isAvailable()
                        }
                    if (!isAvailable) {
                        throw RuntimeException("$protocol server(s) is not running on: $host")
                    }
                    consoleLogWithTag("$protocol server(s) is running.", executionMode)
                } catch (e: Throwable) {
                    consoleLogWithTag("Error checking $protocol server: ${e.message ?: ""}", executionMode)
                    throw e
                }
            }
    }

    private fun loadScenarios(): Sequence<MessageExchanger> {
        debugLogWithTag("Generating scenarios for test...", executionMode)

        // An empty spec list is rejected before any scenario is generated; otherwise each spec is
        // expanded lazily when the sequence is iterated.
        return testSpecExecutionInfos()
            .ifEmpty {
                val message = "Please provide one or more spec(s) to run the contract test against."
                consoleLogWithTag(message, executionMode)
                throw ContractException(message)
            }
            .asSequence()
            .flatMap {
                debugLogWithTag("Generating scenarios for '${it.filePathFromConfig}'", executionMode)
                try { generateScenarios(it)  }
                catch (e: Throwable) {
                    consoleLogWithTag("Failed to generate tests for '$it', Reason/s: ${e.message}", executionMode)
                    throw e
                }
            }
    }

    private fun generateScenarios(specExecutionInfo: SpecExecutionInfo): Sequence<MessageExchanger> {
        val feature = AsyncSpec.load(specExecutionInfo, executionMode).feature().withExternalisedExamples()
        val resolver = feature.resolver

        // Creates one exchanger per operation exchange, named by the exchange's own description.
        return feature.resolvedOperationExchanges.map {
            MessageExchanger(
                it.describe(),
                true,
                it,
                resolver,
                ralraroConfig = RunState.ralraroConfig,
                feature.spec,
                executionMode = executionMode
            )
        }.asSequence()
    }

    /**
     * Counts how many scenarios use each channel name; for example, two exchanges both on channel
     * orders give orders a count of 2. Each update locks the shared map.
     */
    private fun countChannels(scenarios: Sequence<MessageExchanger>) {
        val channelNames = scenarios.flatMap { it.exchange.channelNames }.toList()

        for (channelName in channelNames) {
            synchronized(RunState.channelCounts) {
                RunState.channelCounts[channelName] = RunState.channelCounts.getOrDefault(channelName, 0) + 1
            }
        }
    }

    /**
     * Checks the license before each scenario, times it, logs the outcome and records metadata. By
     * default both waits come from the system properties that TestCommand sets (--reply-timeout).
     * Exceptions from execute are logged and rethrown without recording metadata.
     */
    fun runScenario(scenario: MessageExchanger, timeoutConfig: TimeoutConfig = TimeoutConfig()): AsyncResult {
        checkLicense()

        val startTime =  System.currentTimeMillis()
        logger.newLine()
        consoleLogWithTag("Starting test >> ${scenario.exchangeName}\n", executionMode)

        val result =
            try { scenario.execute(timeoutConfig) }
            catch (e: Throwable) {
                consoleLogWithTag("Failed to run the test '${scenario.exchangeName}': ${e.message}")
                throw e
            }

        if (!result.isSuccess) {
            consoleLogWithTag(
                "Test failed with following errors:$newLine${result.reportText}",
                executionMode
            )
        }

        consoleLogWithTag("Result: ${if (result.isSuccess) "PASSED" else "FAILED"}", executionMode)
        consoleLogWithTag("<< Test finished\n", executionMode)

        val endTime =  System.currentTimeMillis()
        val testRunResult = TestExecutionMetadata.create(scenario, result,  Duration(startTime, endTime))
        synchronized(RunState.testResults) {
             RunState.testResults.add(testRunResult)
        }

        return result
    }

    fun toDynamicTests(scenarios: Sequence<MessageExchanger>): Stream<DynamicTest> {
        // Tests are built lazily, so each scenario runs only when JUnit consumes the stream; a
        // failed assertion is also caught and logged before being rethrown.
        return scenarios.map { scenario ->
            DynamicTest.dynamicTest(scenario.exchangeName) {
                try {
                    val result = runScenario(scenario)

                    assertThat(result.isSuccess).withFailMessage(result.reportText).isTrue()
                } catch (e: Throwable) {
                    consoleLogWithTag("Failed to run the test '${scenario.exchangeName}': ${e.message}")
                    throw e
                }
            }
        }.asStream()
    }

    fun checkLicense() {
        LicenseResolver.utilize(LicensedProduct.KAFKA, RunMode.TEST)
    }
}
