/*
 * Contract-test scenarios over Kafka, behind the licence check: MessageExchanger over KafkaClient
 * against an InMemoryKafkaBroker started here, with a small consumer playing the system under test
 * that answers each order request on the reply channel; the side-effect hooks; Avro payloads (a
 * message with an Avro schemaFormat) through the plain and the Confluent path with the
 * schema-registry stand-in; and the report writers.
 */
package io.ralraro.async.core.kafka

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.admin.KafkaClient.Companion.toValue
import io.ralraro.async.core.broker.InMemoryKafkaBroker
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.coverage.report.Duration
import io.ralraro.async.core.coverage.report.TestExecutionMetadata
import io.ralraro.async.core.exchange.MessageExchanger
import io.ralraro.async.core.impl.client.admin.KafkaAdmin
import io.ralraro.async.core.internal.pattern.binary.AvroPattern
import io.ralraro.async.core.report.AsyncReportExtension
import io.ralraro.async.core.report.AsyncTestRunner
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.async.schemaregistry.SchemaRegistryStandIn
import io.ralraro.core.RalraroConfig
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration as JavaDuration
import java.util.Properties
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class KafkaContractTest {
    companion object {
        /**
         * Binding port 0 lets the system pick a free port; the socket is closed at once so the
         * broker can bind it.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val dir = Files.createTempDirectory("kafka-contract").toFile()
        private val broker = InMemoryKafkaBroker("localhost", port, File(dir, "logs").path)
        private val specFile = File(dir, "orders.yaml")
        /**
         * Replies are awaited for up to 10000 ms, and no time is spent waiting for a subscriber to
         * get ready.
         */
        private val timeout = TimeoutConfig(messageWaitTimeout = 10000, timeToWaitForSubscriberToBeReady = 0)
        /**
         * Volatile because the test thread writes it and the answering thread reads it for every
         * reply it sends.
         */
        @Volatile private var reply = """{"id": 1}"""
        /**
         * Stop flag for the answering loop, which sees it between polls of at most 100 ms.
         */
        @Volatile private var running = true
        private lateinit var sut: Thread

        @JvmStatic @BeforeAll
        fun start() {
            broker.start(Properties().apply {
                // One plain listener on the free port, instead of the broker's fixed external one.
                setProperty("listeners", "INTERNAL0://localhost:$port")
                // The advertised address must match the free port, or clients that learn the
                // broker's address from it would be sent elsewhere.
                setProperty("advertised.listeners", "INTERNAL0://localhost:$port")
                // Maps the custom listener name to PLAINTEXT so it needs no security setup.
                setProperty("listener.security.protocol.map", "INTERNAL0:PLAINTEXT")
            })
            // The spec resource carries a BROKER placeholder, which is replaced with the address
            // of this broker.
            specFile.writeText(javaClass.getResource("/specs/kafka-orders-v3.yaml")!!.readText().replace("BROKER", "localhost:$port"))
            // Topics are made before the answering thread starts and before any exchange runs.
            KafkaAdmin("localhost:$port", ExecutionMode.TEST, AsyncClientServerConfig("localhost:$port", "kafka"))
                .use { it.createDestinations(listOf("place-order", "order-placed", "audit", "avro-orders"), 1, 1) }
            // Daemon so that a thread still polling cannot keep the JVM alive if the join in stop
            // gives up.
            sut = Thread { answerOrders() }.apply { isDaemon = true; start() }
        }

        @JvmStatic @AfterAll
        fun stop() {
            running = false
            // Waits at most 2000 ms for the loop to notice the flag, then stops the broker either
            // way.
            sut.join(2000)
            broker.stop()
        }

        /** The system under test: answers every order request with the current reply. */
        private fun answerOrders() {
            val producer = KafkaProducer<String, String>(clientProps() + mapOf("key.serializer" to StringSerializer::class.java, "value.serializer" to StringSerializer::class.java))
            // The consumer is assigned partition 0 directly rather than subscribing, and with a
            // fresh group and no committed offset it starts from the earliest record.
            consumer().use { consumer ->
                consumer.assign(listOf(TopicPartition("place-order", 0)))
                // Record content is ignored: each polled record yields one send of the current
                // reply to order-placed, and get() blocks until the broker has taken it.
                while (running) consumer.poll(JavaDuration.ofMillis(100)).forEach { _ ->
                    producer.send(ProducerRecord("order-placed", reply)).get()
                }
            }
            producer.close()
        }

        private fun clientProps(): Map<String, Any> = mapOf("bootstrap.servers" to "localhost:$port")
        /**
         * A new group id for each consumer means no committed offsets are shared; values stay raw
         * bytes for the Avro checks.
         */
        private fun consumer() = KafkaConsumer<String, ByteArray>(clientProps() + mapOf(
            "group.id" to "sut-${System.nanoTime()}", "auto.offset.reset" to "earliest",
            "key.deserializer" to ByteArrayDeserializer::class.java, "value.deserializer" to ByteArrayDeserializer::class.java))

        /**
         * Built in memory with one asyncapi test section naming the spec; sectionConfig becomes
         * that section's config, for example the schema registry settings.
         */
        private fun config(sectionConfig: Map<String, Any> = emptyMap()) = RalraroConfig(File(dir, "ralraro.yaml"), mapOf(
            "test" to listOf(mapOf("specType" to "asyncapi", "specs" to listOf(specFile.path), "config" to sectionConfig))))

        /**
         * Loads the spec again on each call and picks the exchange by operation id; single throws
         * if the id matches none or several.
         */
        private fun exchanger(operationId: String, config: RalraroConfig = config()): MessageExchanger {
            val spec = AsyncSpec.load(SpecExecutionInfo.from(specFile), ExecutionMode.TEST)
            val feature = spec.feature()
            val exchange = feature.resolvedOperationExchanges.single { it.operation.operationId == operationId }
            return MessageExchanger(exchange.describe(), true, exchange, feature.resolver, config, feature.spec)
        }
    }

    @Test
    fun `a request gets a reply that matches its message`() {
        // A null field in the reply is expected to pass as matching the message.
        reply = """{"id": 10, "note": null}"""
        // Snapshot of the live threads, so only threads started by this exchange are checked
        // below.
        val threadsBefore = Thread.getAllStackTraces().keys
        val result = exchanger("placeOrder").execute(timeout)
        assertThat(result.isSuccess).withFailMessage(result.reportText).isTrue()
        assertThat(result.actualReplyMessage?.payloadAsString()).contains("10")

        // Once its last stop task has run (10 s on), the exchanger leaves no thread that keeps the
        // JVM alive.
        val left = { Thread.getAllStackTraces().keys.filter { !it.isDaemon && it !in threadsBefore } }
        // 15000 ms leaves room after the 10 s stop task before the check gives up.
        val deadline = System.currentTimeMillis() + 15000
        while (left().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertThat(left()).isEmpty()
    }

    @Test
    fun `a reply that breaks the schema fails with the mismatch report`() {
        reply = """{"id": "ten"}"""
        val result = exchanger("placeOrder").execute(timeout)
        assertThat(result.isSuccess).isFalse()
        // The request side succeeded, so the failure comes from the reply whose id is text.
        assertThat(result.actualMessageResult?.isSuccess).isTrue()
        assertThat(result.reportText).contains("id", "ten")
    }

    @Test
    fun `a side-effect hook passes when its command exits 0 and fails when it exits 1`() {
        // The auditOk and auditBroken operations and their commands come from the spec resource.
        assertThat(exchanger("auditOk").execute(timeout).isSuccess).isTrue()
        val failed = exchanger("auditBroken").execute(timeout)
        assertThat(failed.isSuccess).isFalse()
        assertThat(failed.reportText).contains("side effect did not happen")
    }

    @Test
    fun `a header holding JSON null is read back as empty text`() {
        assertThat("null".toByteArray().toValue()).isEqualTo("")
    }

    @Test
    fun `an Avro message goes out as plain Avro, and through the Confluent serializer with a registry`() {
        // The registry is stopped in finally even when an assertion fails.
        val registry = SchemaRegistryStandIn().start()
        try {
            val confluent = config(mapOf("schemaRegistry" to mapOf("kind" to "CONFLUENT", "url" to registry.url)))
            assertThat(exchanger("sendAvro").execute(timeout).isSuccess).isTrue()
            assertThat(exchanger("sendAvro", confluent).execute(timeout).isSuccess).isTrue()

            // Reads avro-orders from its start for up to 10000 ms until two values arrive; the two
            // sends above are the only ones to this topic in the class, so records[0] is the plain
            // one and records[1] the Confluent one.
            val records = consumer().use { consumer ->
                consumer.assign(listOf(TopicPartition("avro-orders", 0)))
                consumer.seekToBeginning(consumer.assignment())
                val values = mutableListOf<ByteArray>()
                val deadline = System.currentTimeMillis() + 10000
                while (values.size < 2 && System.currentTimeMillis() < deadline) consumer.poll(JavaDuration.ofMillis(200)).forEach { values.add(it.value()) }
                values
            }
            // A fresh exchanger is built only to get the message's AvroPattern; its encode turns
            // either byte form back into the same JSON text, as the two equal results show.
            val pattern = exchanger("sendAvro").exchange.operation.messagePattern.pattern as AvroPattern
            val expected = """{"id":5,"note":"fragile"}"""
            assertThat(records).hasSize(2)
            // The plain form's first byte is not the zero that opens Confluent framing.
            assertThat(records[0][0]).isNotEqualTo(0.toByte())
            assertThat(pattern.encode(records[0])).isEqualTo(expected)
            // Confluent framing is a zero magic byte followed by a four-byte big-endian schema id,
            // and the id here is 1, the first one this registry hands out.
            assertThat(records[1][0]).isEqualTo(0.toByte())
            assertThat(ByteBuffer.wrap(records[1], 1, 4).int).isEqualTo(1)
            assertThat(pattern.encode(records[1])).isEqualTo(expected)
            // The Confluent serializer registers the schema under the topic name plus "-value",
            // and that subject ends up with exactly version 1.
            assertThat(java.net.URI("${registry.url}/subjects/avro-orders-value/versions").toURL().readText()).isEqualTo("[1]")
        } finally {
            registry.stop()
        }
    }

    @Test
    fun `the report writers write their files after a run`() {
        val scenario = exchanger("auditOk")
        val result = scenario.execute(timeout)
        // The result is added under the list's own lock, so generateReports sees this run.
        synchronized(AsyncTestRunner.testResults) { AsyncTestRunner.testResults.add(TestExecutionMetadata.create(scenario, result, Duration(0, 5))) }

        val reports = File("build/reports/ralraro/async")
        val files = listOf("TEST-junit-jupiter.xml", "test/ctrf-report.json", "coverage-report.json", "test-data-report.json", "kafka-message-count-report.json")
        // Old files are deleted first, so the non-empty checks can only pass for files written by
        // this run.
        files.forEach { File(reports, it).delete() }

        AsyncReportExtension().generateReports("test")

        files.forEach { assertThat(File(reports, it)).describedAs(it).isNotEmpty() }
        assertThat(File(reports, "TEST-junit-jupiter.xml").readText()).contains(scenario.exchangeName)
        // The message count report lists the audit topic among those counted.
        assertThat(File(reports, "kafka-message-count-report.json").readText()).contains("audit")
    }
}
