/*
 * Drives the mock on an in-memory Kafka broker, then on in-memory SQS, from behind the licence
 * check: messages go to the mock's private handler by reflection, replies are read off the broker,
 * expectations go through the HTTP API, and stop writes the reports.
 */
package io.ralraro.async.core.mock

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.broker.InMemoryKafkaBroker
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.mock.impl.AsyncMockServer
import io.ralraro.async.core.mock.model.Expectation
import io.ralraro.async.core.mock.server.APIServer
import io.ralraro.async.core.runtime.PortProvider
import io.ralraro.async.core.spec.AsyncFeatureMetadata
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.BinaryValue
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One instance and a fixed order: events, replies, tracked files and the mock carry over, so later
 * tests count what earlier ones sent, and test 4 stops the Kafka mock before the SQS test starts
 * its own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AsyncMockServerTest {
    /**
     * Set one second before construction; writtenSince treats any file modified from then on as
     * written during this class.
     */
    private val startedAt = System.currentTimeMillis() - 1000
    private val dir = Files.createTempDirectory("async-mock").toFile()
    private val kafkaPort = PortProvider().nextPort()
    private val apiPort = PortProvider().nextPort()
    private val broker = InMemoryKafkaBroker("localhost", kafkaPort, File(dir, "kafka-logs").path)
    /**
     * Copy-on-write because the mock's listener may add events from its own threads while the test
     * reads them.
     */
    private val events = CopyOnWriteArrayList<AsyncMockEvent>()
    /**
     * Only the test thread touches it, and it keeps growing across tests, so later counts include
     * earlier replies.
     */
    private val replies = mutableListOf<String>()
    private val json = ObjectMapper()
    private lateinit var feature: AsyncFeatureMetadata
    private lateinit var mock: AsyncMockServer
    private lateinit var replyConsumer: KafkaConsumer<String, String>
    /**
     * Set once test 4 has stopped the mock, so cleanUp does not stop it a second time.
     */
    private var stopped = false

    @BeforeAll
    fun startMock() {
        val listener = "INTERNAL0://localhost:$kafkaPort"
        broker.start(Properties().apply {
            setProperty("listeners", listener)
            setProperty("advertised.listeners", listener)
            setProperty("listener.security.protocol.map", "INTERNAL0:PLAINTEXT")
        })
        // Drops every "-ID" from the template so the channels carry plain names such as
        // place-order and order-placed, which the tracked folders and the reply consumer rely on.
        val specFile = File(dir, "orders.yaml").apply { writeText(SPEC.replace("HOST", "localhost:$kafkaPort").replace("PROTOCOL", "kafka").replace("-ID", "")) }
        feature = AsyncSpec.load(SpecExecutionInfo.from(specFile), ExecutionMode.MOCK).feature()
        // Set before the mock is built, so its HTTP API comes up on apiPort, which post and
        // verificationWithin call.
        System.setProperty(APIServer.PORT_SETTING, "$apiPort")
        mock = AsyncMockServer(
            contracts = listOf(feature),
            executionMode = ExecutionMode.MOCK,
            ralraroConfig = RalraroConfig.load(File(dir, "ralraro.yaml")),
            listeners = listOf(AsyncMockListener { events.add(it) }),
            mockName = "orders-mock",
            trackedMessagesDir = File(dir, "tracked").path,
        )
        // The hook stops the broker when the mock stops, which test 4 checks by failing to
        // connect.
        mock.withShutdownHook { broker.stop() }.start()
        replyConsumer = KafkaConsumer(Properties().apply {
            setProperty("bootstrap.servers", "localhost:$kafkaPort")
            // A random group id with earliest reset lets the consumer read every reply the mock
            // has written to the topic.
            setProperty("group.id", UUID.randomUUID().toString())
            setProperty("auto.offset.reset", "earliest")
        }, StringDeserializer(), StringDeserializer())
        replyConsumer.subscribe(listOf("order-placed"))
    }

    @AfterAll
    fun cleanUp() {
        System.clearProperty(APIServer.PORT_SETTING)
        replyConsumer.close()
        // Covers runs in which test 4 did not get to stop the mock.
        if (!stopped) mock.stop(false)
        dir.deleteRecursively()
    }

    @Test
    @Order(1)
    fun `a valid message gets the reply on the reply topic and is tracked`() {
        receive("""{"orderId": 7, "item": "book"}""")

        // Waits up to 15 s for the first reply; single() fails if the valid message produced more
        // than one.
        val reply = json.readTree(repliesAfter(Duration.ofSeconds(15)) { it.isNotEmpty() }.single())
        assertThat(reply["status"].asText()).isEqualTo("PLACED")
        assertThat(reply["orderId"].isIntegralNumber).isTrue()
        assertThat(events.single().responseMessage?.topic).isEqualTo("order-placed")
        // The mock files each tracked message under its channel and then valid or invalid; this
        // folder must hold exactly one file.
        val tracked = File(dir, "tracked/place-order/valid").listFiles()!!.single()
        assertThat(json.readTree(tracked)["payload"].asText()).contains("book")
    }

    @Test
    @Order(2)
    fun `an invalid message is recorded with its mismatch and gets no reply`() {
        receive("""{"orderId": "seven", "item": "pen"}""")

        // The event for the invalid message is the last of the two now held.
        val event = events.last()
        assertThat(event.responseMessage).isNull()
        assertThat(event.errors.joinToString("\n")).contains("orderId")
        assertThat(File(dir, "tracked/place-order/invalid").listFiles()!!.single().readText()).contains("seven")
        // The predicate never ends the loop, so it polls for the full 3 s; the list still holding
        // only test 1's reply shows that no reply came for this message.
        assertThat(repliesAfter(Duration.ofSeconds(3)) { false }).hasSize(1)
    }

    @Test
    @Order(3)
    fun `expectations set over the HTTP API are verified`() {
        // A count of 1 on each topic holds after tests 1 and 2; the failure text below shows
        // place-order stands at 1.
        val met = post("""[{"topic": "place-order", "count": 1}, {"topic": "order-placed", "count": 1}]""")
        assertThat(met.statusCode()).isEqualTo(200)
        // Polled until success, for at most 10 s.
        assertThat(verificationWithin(Duration.ofSeconds(10))["success"].asBoolean()).isTrue()

        post("""[{"topic": "place-order", "count": 3}]""")
        // With an unmet count, the loop runs until its 1 s deadline and returns the last failing
        // result.
        val unmet = verificationWithin(Duration.ofSeconds(1))
        assertThat(unmet["success"].asBoolean()).isFalse()
        assertThat(unmet["errors"].single().asText()).startsWith("Expected 3 on topic place-order but received 1.")

        // A single object instead of an array is refused with 400.
        assertThat(post("""{"topic": "place-order"}""").statusCode()).isEqualTo(400)
    }

    @Test
    @Order(4)
    fun `stop writes the reports and stops the broker`() {
        // stop with no argument also writes the reports checked below.
        val result = mock.stop()
        stopped = true

        assertThat(result.success).isFalse()
        val usage = json.readTree(File("build/reports/ralraro/async/mock-usage-report.json"))
        assertThat(usage["mockName"].asText()).isEqualTo("orders-mock")
        // The topics of the one spec are keyed by name so that each count can be checked per
        // topic.
        val topics = usage["specs"].single()["topics"].associateBy { it["topic"].asText() }
        assertThat(topics.getValue("place-order")["requests"].asInt()).isEqualTo(1)
        assertThat(topics.getValue("place-order")["invalid"].asInt()).isEqualTo(1)
        assertThat(topics.getValue("order-placed")["replies"].asInt()).isEqualTo(1)
        // The stub folder must hold at least one file written since startedAt.
        assertThat(writtenSince(File("build/reports/ralraro/async/stub"))).isNotEmpty()
        assertThat(writtenSince(File("build/reports/ralraro/async")).map { it.name }).anyMatch { it.contains("count", ignoreCase = true) }
        // Connecting to the Kafka port now fails, which shows that the shutdown hook stopped the
        // broker.
        assertThatThrownBy { Socket("localhost", kafkaPort).close() }.isInstanceOf(java.io.IOException::class.java)
    }

    @Test
    @Order(5)
    fun `on SQS the reply stays on the reply queue for the client and is still counted`() {
        val sqsPort = PortProvider().nextPort()
        // A fresh API port for the second mock, since the property still holds the first mock's
        // port.
        System.setProperty(APIServer.PORT_SETTING, "${PortProvider().nextPort()}")
        val specFile = File(dir, "sqs-orders.yaml").apply { writeText(SPEC.replace("HOST", "http://localhost:$sqsPort").replace("PROTOCOL", "sqs").replace("-ID", "")) }
        // Starts an in-memory SQS on sqsPort with a mock over it and returns that mock.
        val sqsMock = AsyncMock.startInMemoryBroker("localhost", sqsPort, listOf(SpecExecutionInfo.from(specFile)), Properties(), "sqs", dir.path)
        try {
            val sqsFeature = AsyncSpec.load(SpecExecutionInfo.from(specFile), ExecutionMode.MOCK).feature()
            // Routed by reflection as in the Kafka tests, so receive needs an AsyncMockServer
            // behind this AsyncMock.
            receive("""{"orderId": 8, "item": "lamp"}""", sqsMock, sqsFeature, AsyncProtocol.SQS_PROTOCOL)

            SqsClient.builder().endpointOverride(URI("http://localhost:$sqsPort")).region(Region.US_EAST_1).build().use { client ->
                val queueUrl = client.getQueueUrl { it.queueName("order-placed") }.queueUrl()
                // Long-polls for up to 10 s; single() checks that exactly one reply waits on
                // order-placed for the client.
                val reply = client.receiveMessage { it.queueUrl(queueUrl).waitTimeSeconds(10) }.messages().single()
                assertThat(json.readTree(reply.body())["status"].asText()).isEqualTo("PLACED")
            }
            // The expectation is met even though the test itself consumed the reply, so the mock
            // counts what it sends.
            sqsMock.setExpectations(listOf(Expectation("order-placed", 1)))
            assertThat(sqsMock.expectationVerificationResult().success).isTrue()
        } finally {
            sqsMock.stop(false)
            // Cleared along with the stop so it cannot carry into later tests; the API port
            // property is cleared in cleanUp.
            System.clearProperty("HOST_CONNECTION_STRING")
        }
    }

    private fun receive(payload: String, target: AsyncMock = mock, metadata: AsyncFeatureMetadata = feature, protocol: AsyncProtocol = AsyncProtocol.KAFKA_PROTOCOL) {
        // Looks up the private handler by name; single() fails if the name is missing or
        // overloaded, and isAccessible lets it be called from outside.
        val handler = AsyncMockServer::class.java.declaredMethods.single { it.name == "routeMessage" }
        handler.isAccessible = true
        // Every message arrives on place-order with no headers.
        val message = MessageValue(emptyMap(), BinaryValue(payload.toByteArray()), "place-order")
        // Arguments must follow the order in which routeMessage declares them; a mismatch only
        // shows at runtime as an IllegalArgumentException from invoke.
        handler.invoke(target, message, metadata.resolvedOperationExchanges, metadata.resolver, metadata.spec, protocol)
    }

    /**
     * Polls in 200 ms steps until done accepts the list or the wait is over, and returns the
     * shared list holding every reply from all tests so far.
     */
    private fun repliesAfter(wait: Duration, done: (List<String>) -> Boolean): List<String> {
        val deadline = System.nanoTime() + wait.toNanos()
        while (System.nanoTime() < deadline && !done(replies)) {
            replyConsumer.poll(Duration.ofMillis(200)).forEach { replies.add(it.value()) }
        }
        return replies
    }

    private fun post(body: String): HttpResponse<String> = http(
        HttpRequest.newBuilder(URI("http://localhost:$apiPort/_expectations")).POST(HttpRequest.BodyPublishers.ofString(body))
    )

    /**
     * Always makes at least one request, because the deadline is checked only after a result has
     * been read.
     */
    private fun verificationWithin(wait: Duration): JsonNode {
        val deadline = System.nanoTime() + wait.toNanos()
        while (true) {
            val result = json.readTree(http(HttpRequest.newBuilder(URI("http://localhost:$apiPort/_expectations/verification")).GET()).body())
            if (result["success"].asBoolean() || System.nanoTime() > deadline) return result
            Thread.sleep(200)
        }
    }

    /**
     * A new HttpClient per request; send blocks until the body has been read as text.
     */
    private fun http(request: HttpRequest.Builder): HttpResponse<String> =
        HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Walks subfolders too.
     */
    private fun writtenSince(folder: File): List<File> = folder.walk().filter { it.isFile && it.lastModified() >= startedAt }.toList()

    companion object {
        // The same template as the cloud protocol tests, read relative to the working directory.
        private val SPEC = File("src/test/resources/specs/place-order-template.yaml").readText()
    }
}
