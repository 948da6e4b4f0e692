/*
 * Drives the SQS, SNS, EventBridge and Google Pub/Sub clients from behind the licence check against
 * the local servers: moto (MOTO_PORT, default 5123) and the Pub/Sub emulator (PUBSUB_EMULATOR_PORT,
 * default 8538). Servers, region, credentials and project id come from a ralraro.yaml written per
 * protocol; destinations are made through AdminClient.createAdminClient. Request-reply runs through
 * MessageExchanger, with the project's own client listening on the request channel as the system
 * under test and answering with the reply set by each test.
 */
package io.ralraro.async.core.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.engine.admin.aws.AwsCredentialsFactory
import io.ralraro.async.core.exchange.MessageExchanger
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.BinaryValue
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloudProtocolsTest {
    /**
     * Eight characters of a random UUID go into the project id, the spec's ID placeholder and the
     * missing destination names, so runs against the same servers do not share names.
     */
    private val id = UUID.randomUUID().toString().take(8)
    private val dir = Files.createTempDirectory("cloud-protocols").toFile()
    private val moto = "http://localhost:${System.getenv("MOTO_PORT") ?: "5123"}"
    private val emulator = "localhost:${System.getenv("PUBSUB_EMULATOR_PORT") ?: "8538"}"
    /**
     * Admin credentials text for the AWS protocols, copied into the ADMIN slot of CONFIG; the SQS,
     * SNS and EventBridge tests all use it.
     */
    private val aws = """{ region: us-east-1, aws.access.key.id: test, aws.secret.access.key: test }"""
    /**
     * Every client from Setup.client is added here so cleanUp can stop the listeners still running
     * after a test.
     */
    private val clients = mutableListOf<AdminClient>()

    @AfterAll
    fun cleanUp() {
        // Clients are stopped before the folder holding their spec and config files is deleted.
        clients.forEach { it.stop() }
        dir.deleteRecursively()
    }

    @Test
    fun `an SQS request gets a reply that is checked against the spec`() = requestReply("sqs", moto, aws)

    @Test
    fun `a Pub-Sub request gets a reply that is checked against the spec`() =
        requestReply("googlepubsub", emulator, "{ project.id: ralraro-$id }")

    @Test
    fun `an SNS publish is accepted and one to a missing topic fails`() =
        publishes("sns", "Failed to get topic ARN for 'missing-$id': Topic 'missing-$id' does not exist.")

    @Test
    fun `an EventBridge event is accepted and one to a missing bus fails`() =
        publishes("eventbridge", "Failed to publish event to EventBridge event bus: Event bus missing-$id does not exist")

    @Test
    fun `static AWS credentials are used only when both key and secret are given`() {
        val both = AsyncClientServerConfig("h", "sqs", mapOf("aws.access.key.id" to "k", "aws.secret.access.key" to "s"))
        val credentials = AwsCredentialsFactory.credentialsFor(both).resolveCredentials()
        assertThat(credentials.accessKeyId() to credentials.secretAccessKey()).isEqualTo("k" to "s")

        // A secret of only a space counts as not given: with the key alone, the factory falls back
        // to the default provider chain rather than to static credentials.
        val keyOnly = both.copy(adminProps = mapOf("aws.access.key.id" to "k", "aws.secret.access.key" to " "))
        assertThat(AwsCredentialsFactory.credentialsFor(keyOnly)).isInstanceOf(DefaultCredentialsProvider::class.java)
    }

    private fun requestReply(protocol: String, host: String, admin: String) {
        val setup = Setup(protocol, host, admin)
        val exchange = setup.exchange
        // Held in an AtomicReference because the listener reads it on the client's own thread
        // while the test changes it between the two exchanges.
        val reply = AtomicReference("")
        val sut = setup.client()
        // The listener answers each message on the request channel by sending the current reply
        // text on the reply operation's channel, so every exchange below gets whatever reply was
        // set just before it; the exchange must have a reply operation or the !! throws.
        sut.startListening(host, ExecutionMode.TEST, exchange.operation.channelName) {
            val answer = BinaryValue(reply.get().toByteArray())
            sut.execute(exchange.replyOperation!!, exchange, MessageValue(emptyMap(), answer, exchange.replyOperation.channelName))
        }

        reply.set("""{"orderId": 7, "status": "PLACED"}""")
        // A new MessageExchanger is made for each run, and it waits up to 15000 ms for the reply.
        val valid = setup.exchanger().execute(TimeoutConfig(messageWaitTimeout = 15000))
        assertThat(valid.reportText).isEmpty()
        assertThat(valid.isSuccess).isTrue()
        assertThat(String(valid.actualReplyMessage!!.payloadAsBytes())).contains("PLACED")

        // Same shape with orderId as text, which the tests expect the spec's reply schema to
        // reject.
        reply.set("""{"orderId": "seven", "status": "PLACED"}""")
        val broken = setup.exchanger().execute(TimeoutConfig(messageWaitTimeout = 15000))
        assertThat(broken.isSuccess).isFalse()
        // The exchange as a whole fails while actualMessageResult still succeeds, and the report
        // names orderId, so the failure is tied to the reply payload.
        assertThat(broken.actualMessageResult!!.isSuccess).isTrue()
        assertThat(broken.reportText).contains("orderId")
    }

    private fun publishes(protocol: String, failure: String) {
        val setup = Setup(protocol, moto, aws)
        val client = setup.client()
        val operation = setup.exchange.operation

        val accepted = client.execute(operation, setup.exchange)
        assertThat(accepted.reportText).isEmpty()
        assertThat(accepted.isSuccess).isTrue()

        // Only the channel address changes; missing-$id was never passed to createDestinations, so
        // the server has no such topic or bus, and the expected failure text carries the same
        // name.
        val missing = operation.copy(channel = operation.channel.copy(address = "missing-$id"))
        val refused = client.execute(missing, setup.exchange)
        assertThat(refused.isSuccess).isFalse()
        assertThat(refused.reportText).contains(failure)
    }

    /**
     * Inner so it can use the test's dir, id and clients; each instance writes its own spec and
     * config files named after the protocol and makes the destinations before any client is built.
     */
    private inner class Setup(val protocol: String, val host: String, admin: String) {
        private val specFile = File(dir, "$protocol.yaml").apply {
            writeText(SPEC.replace("PROTOCOL", protocol).replace("HOST", host).replace("ID", id))
        }
        private val configFile = File(dir, "ralraro-$protocol.yaml").apply {
            // The config points at the spec by file name alone, which works because both files sit
            // in dir.
            writeText(CONFIG.replace("SPEC", specFile.name).replace("PROTOCOL", protocol).replace("HOST", host).replace("ADMIN", admin))
        }
        val ralraroConfig = RalraroConfig.load(configFile)
        val feature = AsyncSpec.load(SpecExecutionInfo(specFile, configFile, specFile.name), ExecutionMode.TEST).feature()
        /**
         * single() makes exactly one resolved exchange in the template a precondition; none or
         * several throws here.
         */
        val exchange = feature.resolvedOperationExchanges.single()

        init {
            // The admin client is only needed to check that the server answers and to create the
            // exchange's channels, and use closes it afterwards.
            AdminClient.createAdminClient(protocol, host, ExecutionMode.TEST, feature.spec, ralraroConfig).use {
                assertThat(it.isAvailable()).isTrue()
                it.createDestinations(exchange.channelNames)
            }
        }

        /**
         * Every client made here is tracked for cleanUp.
         */
        fun client(): AdminClient = AdminClient.createAsyncClient(
            protocol, host, ExecutionMode.TEST, feature.resolver, true, TimeoutConfig(), AsyncExternalConfig(), ralraroConfig, feature.spec
        ).also { clients.add(it) }

        fun exchanger() = MessageExchanger(exchange.describe(), true, exchange, feature.resolver, ralraroConfig, feature.spec)
    }

    companion object {
        /**
         * The upper-case words SPEC, HOST, PROTOCOL and ADMIN are placeholders that Setup fills
         * in.
         */
        private val CONFIG = """
            test:
              - specType: asyncapi
                specs: [SPEC]
                config:
                  servers:
                    - host: "HOST"
                      protocol: PROTOCOL
                      adminCredentials: ADMIN
                      client: { properties: { wait.time.seconds: "1" } }
        """.trimIndent()

        /**
         * Read once, relative to the working directory; Setup fills its PROTOCOL, HOST and ID
         * placeholders.
         */
        private val SPEC = File("src/test/resources/specs/place-order-template.yaml").readText()
    }
}
