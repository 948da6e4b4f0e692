/*
 * Runs a Kafka broker inside the current process, backed by a ZooKeeper test server whose port
 * comes from PortProvider. start wipes the log directory, then starts ZooKeeper before Kafka,
 * because zookeeper.connect in the broker properties points at that port. The broker gets one
 * internal listener per configured port plus one fixed external listener, and caller-supplied
 * properties override the defaults. stop shuts Kafka down and waits for it, then stops ZooKeeper
 * and deletes the log directory.
 */
package io.ralraro.async.core.broker

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.runtime.PortProvider
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.common.utils.Time
import scala.Option
import java.io.File
import java.time.Duration
import java.util.Properties

/**
 * An embedded Kafka broker backed by an in-process ZooKeeper.
 */
class InMemoryKafkaBroker(
    private val host: String = "localhost",
    private val ports: List<Int> = listOf(9092),
    private val logDir: String = File("./kafka-logs").absolutePath,
) : EmbeddedBroker {
    /**
     * Single-port constructor; the log directory is made absolute, as in the default.
     */
    constructor(host: String, port: Int, logDir: String) : this(host = host, ports = listOf(port), logDir = File(logDir).absolutePath)

    private val mode = ExecutionMode.MOCK
    /**
     * Chosen once, when the instance is constructed, so every start of the same instance reuses
     * this ZooKeeper port.
     */
    private val zookeeperPort = PortProvider().nextPort()
    private var kafkaServer: KafkaServer? = null
    private var zookeeperServer: TestingServer? = null

    override fun start(properties: Properties) {
        debugLogWithTag("Starting In-Memory broker..")

        // Clears data left by any earlier run, so the broker starts on an empty log directory.
        File(logDir).deleteRecursively()
        zookeeperServer = startZookeeper()
        kafkaServer = startKafka(properties)
    }

    override fun stop() {
        consoleLogWithTag("Stopping the In-Memory broker..", mode)
        // Kafka goes first: its controlled shutdown talks to ZooKeeper, and waits for it forever
        // once ZooKeeper is gone.
        kafkaServer?.let { kafka ->
            consoleLogWithTag("Stopping kafka..", mode)
            kafka.shutdown(Duration.ofSeconds(5))
            kafka.awaitShutdown()
        }

        zookeeperServer?.let { zooKeeper ->
            consoleLogWithTag("Stopping zookeeper..", mode)
            zooKeeper.stop()
        }

        // A failed deletion is ignored.
        runCatching { File(logDir).deleteRecursively() }
        consoleLogWithTag("In-Memory broker stopped.", mode)
    }

    private fun startZookeeper(): TestingServer {
        val zookeeper = TestingServer(zookeeperPort)
        consoleLogWithTag("Starting zookeeper on port '${zookeeperPort}'..", mode)
        zookeeper.start()
        return zookeeper
    }

    private fun startKafka(propertyOverrides: Properties): KafkaServer {
        val kafkaServer = KafkaServer(
            KafkaConfig(buildKafkaProperties(propertyOverrides)),
            Time.SYSTEM,
            Option.empty<String>(),
            false,
        )
        // For ports [9092, 9094] on localhost this logs "localhost:9092, localhost:9094".
        val brokers = ports.joinToString(", ") { "$host:$it" }
        consoleLogWithTag("Starting kafka on '$brokers'..", mode)
        kafkaServer.startup()
        consoleLogWithTag("Kafka started on $brokers", mode)
        return kafkaServer
    }

    /**
     * Applies default Kafka Server properties overridden with property values passed in.
     */
    private fun buildKafkaProperties(overrides: Properties): Properties {
        val internalListenerPrefix = "INTERNAL"
        val externalListenerName = "EXTERNAL"
        val externalListener = "${externalListenerName}://0.0.0.0:9093"
        val internalListeners = ports.withIndex().joinToString(",") { "$internalListenerPrefix${it.index}://0.0.0.0:${it.value}" }
        val externalAdvertisedListener = "${externalListenerName}://ralraro-kafka:9093"
        val internalAdvertisedListeners = ports.withIndex().joinToString(",") { "$internalListenerPrefix${it.index}://$host:${it.value}" }
        // Each listener name, external and internal, is mapped to PLAINTEXT.
        val securityProtocolMap = listOf("$externalListenerName:PLAINTEXT") + ports.indices.map { "${internalListenerPrefix}$it:PLAINTEXT" }

        val brokerProperties = Properties().apply {
            setProperty("broker.id", "0")
            setProperty("listeners", listOf(internalListeners, externalListener).joinToString(","))
            setProperty("advertised.listeners", listOf(internalAdvertisedListeners, externalAdvertisedListener).joinToString(","))
            setProperty("listener.security.protocol.map", securityProtocolMap.joinToString(","))
            // INTERNAL0 exists only when ports has at least one entry.
            setProperty("inter.broker.listener.name", "${internalListenerPrefix}0")
            setProperty("log.dirs", logDir)
            setProperty("zookeeper.connect", "127.0.0.1:$zookeeperPort")
            setProperty("offsets.topic.replication.factor", "1")
        }
        // Overrides are applied last, so any key passed to start replaces the default above.
        brokerProperties.putAll(overrides.toMap())
        consoleLogWithTag("Using the kafka properties: ${brokerProperties.toMap()}", mode)
        return brokerProperties
    }
}
