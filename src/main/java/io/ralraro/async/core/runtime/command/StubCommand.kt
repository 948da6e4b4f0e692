/*
 * A picocli command that starts a mock for async messaging specs and keeps the process alive until
 * it is stopped. call sets up logging, copies the overlay and examples options into system
 * properties, and loads the stub spec infos. It then hands them to startBroker. That method either
 * builds an AsyncMock from external broker settings in the Ralraro config, or starts an
 * in-memory broker whose protocol, port and log directory come from the first spec and the
 * options. The running mock is held in asyncMock, and both call's finally block and close stop it.
 */
package io.ralraro.async.core.runtime.command

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.config.ralraroConfig
import io.ralraro.async.core.config.stubSpecExecutionInfos
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.mock.AsyncMock
import io.ralraro.async.core.spec.AsyncSpec
import java.io.Closeable
import java.io.File
import java.util.Properties
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "stub",
    aliases = ["virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start mock/stub server for async messaging protocols"]
)
class StubCommand : Closeable, Callable<Int> {

    @Option(names = ["--host"], required = false,
        description = ["Host for in-memory broker (default: localhost)"])
    /**
     * Used only on the in-memory broker path; the external-config path ignores it.
     */
    var host: String = "localhost"

    @Option(names = ["--port"], required = false,
        description = ["Port for in-memory broker (default depends on protocol: Kafka=9092, SQS=9324, etc.)"])
    /**
     * Null means defaultPortFor picks the port from the detected protocol.
     */
    var port: Int? = null

    @Option(names = ["--log-dir"], required = false,
        description = ["Directory for in-memory broker logs (default: ./<protocol>-logs)"])
    /**
     * Null means startBroker uses "./$protocol-logs" with the detected protocol string.
     */
    var logDir: String? = null

    @Option(names = ["--verbose", "-v"], description = ["Enable verbose logging"], defaultValue = "false")
    var verbose: Boolean = false

    @Option(names = ["--overlay"], required = false, description = ["Overlay file"])
    var overlayFile: File? = null

    @Option(names = ["--examples"], required = false, description = ["Directory in which examples may be found"])
    var examplesDir: String? = null

    /**
     * Fixed to MOCK; used as the log tag and passed to toMessagePattern and AsyncMock.create.
     */
    private val mode = ExecutionMode.MOCK
    /**
     * Stays null until startBroker returns, so if startup fails or no specs are found, the
     * safe-call stop in finally and in close does nothing.
     */
    private var asyncMock: AsyncMock? = null

    override fun call(): Int {
        // Done first so the verbosity flag is set before any of the logging below.
        VerboseLogging.configure(verbose)

        try {
            consoleLogWithTag("Initializing AsyncMock...", mode)

            // Runs before the specs are loaded and the broker is built, so the properties are
            // already in place for any code those steps call.
            applySystemProperties()

            val specExecutionInfos = stubSpecExecutionInfos()

            if (specExecutionInfos.isEmpty()) {
                consoleLogWithTag("No spec files provided or found. Exiting...", mode)
                // Returns exit code 0; finally still runs, but asyncMock is null here.
                return 0
            }

            asyncMock = startBroker(specExecutionInfos)

            // Keep the mock running until the process is stopped
            while (true) {
                // The loop ends only by an exception, such as an interrupt during sleep, which
                // lands in catch and returns 1.
                Thread.sleep(1000)
            }
        } catch (exception: Throwable) {
            consoleLogWithTag("Some error occurred while starting mock server:$newLine${exception.message}", mode)
            exception.printStackTrace()
            return 1
        } finally {
            // Stops the mock on the error path too; a normal return happens only in the no-specs
            // case.
            asyncMock?.stop()
        }
    }

    /**
     * Lets a holder of this Closeable stop the mock from outside, while call is blocked in its
     * sleep loop.
     */
    override fun close() {
        asyncMock?.stop()
    }

    /**
     * Sets only the properties whose options were given, leaving any existing values untouched;
     * the examples directory always goes under the KAFKA-named key, whatever the protocol.
     */
    private fun applySystemProperties() {
        overlayFile?.let {
            System.setProperty("RALRARO_OVERLAY_FILE", it.absolutePath)
        }

        examplesDir?.let {
            System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", it)
        }

        // Logs the property value, which may come from elsewhere when --examples is absent, or be
        // null.
        logExamplesDir()
    }

    private fun startBroker(specs: List<SpecExecutionInfo>): AsyncMock {
        val ralraroConfig = ralraroConfig()

        // Check if external broker configuration exists in ralraro.yaml
        val hasExternalBrokerConfig = specs.any { spec ->
            val specFilePath = AsyncSpec.load(spec, mode).executionInfo.normalizedFilePathFromConfig
            val stubConfig = ralraroConfig.stubConfigFor(specFilePath, "asyncapi")
            stubConfig.isNotEmpty()
        }

        if (hasExternalBrokerConfig) {
            consoleLogWithTag("Using external broker configuration from ralraro.yaml", mode)

            // Each spec is converted to a message pattern again here, on top of the conversion in
            // the check above.
            val features = specs.map { AsyncSpec.load(it, mode).feature().withExternalisedExamples() }

            // Built with no patterns and category "ASYNC", and started before it is returned.
            return AsyncMock.create(
                interactions = features,
                executionMode = mode,
                config = ralraroConfig,
                patterns = emptyList(),
                category = "ASYNC",
            ).also {
                it.start()
            }
        }

        // No external broker config - use InMemoryBroker
        consoleLogWithTag("No external broker configuration found, starting in-memory broker", mode)

        // Use the first server of the first spec to determine protocol
        val firstSpec = specs.first()
        val firstAsyncSpec = AsyncSpec.load(firstSpec, mode)
        val firstServer = firstAsyncSpec.servers().firstOrNull()

        // Falls back to the Kafka protocol value when the first spec has no servers.
        val protocol = firstServer?.protocol ?: AsyncProtocol.KAFKA_PROTOCOL.value

        // For example, with no --port and a protocol equal to the SQS value, the port is 9324.
        val brokerPort = port ?: defaultPortFor(protocol)
        val brokerLogDir = logDir ?: "./$protocol-logs"

        consoleLogWithTag("Starting in-memory broker for protocol: $protocol on $host:$brokerPort", mode)

        return AsyncMock.startInMemoryBroker(
            host = host,
            port = brokerPort,
            specExecutionInfos = specs,
            configuration = Properties(),
            protocol = protocol,
            logDir = brokerLogDir
        )
    }

    private fun defaultPortFor(protocol: String): Int {
        // The protocol is lowercased before matching, and any unknown protocol gets 9092.
        return when (protocol.lowercase()) {
            AsyncProtocol.KAFKA_PROTOCOL.value -> 9092
            AsyncProtocol.SQS_PROTOCOL.value -> 9324
            AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL.value -> 8085
            else -> 9092
        }
    }

    private fun logExamplesDir() {
        // Reads the system property rather than the field, so it reports the effective value.
        val examplesDir = System.getProperty("RALRARO_KAFKA_EXAMPLES_DIR")
        debugLogWithTag("EXAMPLES_DIR is set as $examplesDir", mode)
    }
}
