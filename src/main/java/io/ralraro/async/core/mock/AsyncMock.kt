/*
 * A running mock of the operations of AsyncAPI specs, as StubCommand holds it. create builds one
 * over loaded spec features; startInMemoryBroker first starts an in-process broker for the
 * protocol (Kafka through InMemoryKafkaBroker, SQS through ElasticMQ), points every broker client
 * at it through HOST_CONNECTION_STRING, then builds and starts the mock, which stops the broker
 * when it stops.
 */
package io.ralraro.async.core.mock

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.broker.EmbeddedBroker
import io.ralraro.async.core.broker.InMemoryKafkaBroker
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.config.ralraroConfig
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.mock.impl.AsyncMockServer
import io.ralraro.async.core.mock.model.Expectation
import io.ralraro.async.core.mock.model.ExpectationVerificationResult
import io.ralraro.async.core.spec.AsyncFeatureMetadata
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import org.elasticmq.NodeAddress
import org.elasticmq.rest.sqs.SQSRestServer
import org.elasticmq.rest.sqs.SQSRestServerBuilder
import java.util.Properties

interface AsyncMock {
    fun start()

    fun setExpectations(expectations: List<Expectation>)

    fun expectationVerificationResult(): ExpectationVerificationResult

    /**
     * The no-argument form, used by StubCommand and the shutdown hook, writes the reports.
     */
    fun stop(dumpReportsOnShutdown: Boolean = true): ExpectationVerificationResult

    fun withShutdownHook(onShutdown: () -> Unit): AsyncMock

    fun dumpReports()

    companion object {
        /**
         * patterns are regular expressions over channel names: when any is given, only the
         * operation exchanges with a channel matching one of them are mocked. category names the
         * mock in its reports.
         */
        fun create(
            interactions: List<AsyncFeatureMetadata>,
            executionMode: ExecutionMode,
            config: RalraroConfig,
            patterns: List<String>,
            category: String,
        ): AsyncMock {
            val regexes = patterns.map(::Regex)
            val features = if (regexes.isEmpty()) interactions else interactions.map { feature ->
                feature.copy(operationExchanges = feature.resolvedOperationExchanges.filter { exchange ->
                    exchange.channelNames.any { channel -> regexes.any { it.matches(channel) } }
                })
            }
            return AsyncMockServer(
                contracts = features,
                executionMode = executionMode,
                ralraroConfig = config,
                mockName = category,
            )
        }

        /**
         * The broker is started before the specs are loaded and the mock is built, so the mock
         * finds it running when it creates its topics.
         */
        fun startInMemoryBroker(
            host: String,
            port: Int,
            specExecutionInfos: List<SpecExecutionInfo>,
            configuration: Properties,
            protocol: String,
            logDir: String,
        ): AsyncMock {
            val mode = ExecutionMode.MOCK
            val (broker, address) = when (protocol.lowercase()) {
                AsyncProtocol.KAFKA_PROTOCOL.value -> InMemoryKafkaBroker(host, port, logDir) to "$host:$port"
                AsyncProtocol.SQS_PROTOCOL.value -> InMemorySqsBroker(host, port) to "http://$host:$port"
                else -> throw ContractException(
                    "No in-memory broker exists for protocol '$protocol'; configure an external broker for the spec in ralraro.yaml"
                )
            }
            broker.start(configuration)
            System.setProperty("HOST_CONNECTION_STRING", address)
            consoleLogWithTag("In-memory $protocol broker is running at $address", mode)

            val features = specExecutionInfos.map { AsyncSpec.load(it, mode).feature().withExternalisedExamples() }
            return create(
                interactions = features,
                executionMode = mode,
                config = ralraroConfig(),
                patterns = emptyList(),
                category = "ASYNC",
            ).withShutdownHook { broker.stop() }.also { it.start() }
        }
    }
}

/**
 * ElasticMQ serving the SQS API on host:port, with queue URLs naming that address. It reads no
 * broker properties; when no AWS key is set it sets a local one for the SDK clients.
 */
private class InMemorySqsBroker(private val host: String, private val port: Int) : EmbeddedBroker {
    private var server: SQSRestServer? = null

    override fun start(properties: Properties) {
        consoleLogWithTag("Starting in-memory SQS (ElasticMQ) on $host:$port..", ExecutionMode.MOCK)
        // ElasticMQ takes any key, but the SDK's default chain must find one to sign requests.
        if (System.getProperty("aws.accessKeyId") == null && System.getenv("AWS_ACCESS_KEY_ID") == null) {
            System.setProperty("aws.accessKeyId", "elasticmq")
            System.setProperty("aws.secretAccessKey", "elasticmq")
        }
        server = SQSRestServerBuilder
            .withInterface(host)
            .withPort(port)
            .withServerAddress(NodeAddress("http", host, port, ""))
            .start()
            .also { it.waitUntilStarted() }
    }

    override fun stop() {
        consoleLogWithTag("Stopping in-memory SQS..", ExecutionMode.MOCK)
        server?.stopAndWait()
        server = null
    }
}
