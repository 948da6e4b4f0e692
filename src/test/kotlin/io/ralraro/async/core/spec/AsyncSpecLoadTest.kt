/*
 * Loads a 3.0.0 and a 2.6.0 spec from src/test/resources/specs and checks the exchanges they yield
 * and that their message patterns accept a valid message and reject an invalid one.
 */
package io.ralraro.async.core.spec

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.exchange2.Action
import io.ralraro.async.core.message.MessageValue
import io.ralraro.core.pattern.parsedJSON
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Spec paths are relative, so these tests only find their files when the working directory is the
 * project root.
 */
class AsyncSpecLoadTest {
    private fun load(name: String) = AsyncSpec.load(SpecExecutionInfo.from(File("src/test/resources/specs/$name")), ExecutionMode.NONE)

    @Test
    fun `loads a 3_0_0 request-reply operation`() {
        val spec = load("orders-v3.yaml")
        val feature = spec.feature()
        // single() fails the test unless the spec yields exactly one resolved exchange.
        val exchange = feature.resolvedOperationExchanges.single()
        assertThat(spec.version).isEqualTo(AsyncApiVersion.V3)
        assertThat(exchange.isRequestReply).isTrue()
        // containsExactly also checks order: the request channel comes first, then the reply
        // channel.
        assertThat(exchange.channelNames).containsExactly("place-order", "order-placed")
        assertThat(exchange.example?.name).isEqualTo("one")
        assertThat(exchange.operation.sideEffectCheck).isEqualTo(HookSpec("exit 0"))
        // The correlation id is read from the message header at this path, which the valid message
        // below sets.
        assertThat(exchange.operation.getOperationInfo()?.path).containsExactly("orderCorrelationId")
        assertThat(spec.findServers("place-order").map { it.host }).containsExactly("localhost:9092")

        val pattern = exchange.operation.messagePattern
        // The invalid message breaks three rules at once: id is a string, the item lacks name, and
        // status is not accepted.
        val valid = MessageValue(mapOf("orderCorrelationId" to "c9"), parsedJSON("""{"id": 3, "items": [{"name": "cup"}]}"""))
        val invalid = MessageValue(emptyMap(), parsedJSON("""{"id": "3", "items": [{"qty": 1}], "status": "LOST"}"""))
        assertThat(pattern.matches(valid, feature.resolver).isSuccess()).isTrue()
        val failure = pattern.matches(invalid, feature.resolver)
        assertThat(failure.isSuccess()).isFalse()
        // The report must name all three keys, so the pattern has to gather every failure rather
        // than stop at the first.
        assertThat(failure.reportString()).contains("id", "name", "status")
        val reply = exchange.replyOperation!!.messagePattern
        // The reply schema must accept an explicit null for note.
        assertThat(reply.matches(MessageValue(emptyMap(), parsedJSON("""{"id": 1, "note": null}""")), feature.resolver).isSuccess()).isTrue()
    }

    @Test
    fun `loads 2_x publish and subscribe operations`() {
        val spec = load("orders-v2.json")
        val feature = spec.feature()
        // Exchanges are keyed by operationId; if two operations shared an id, only the last would
        // be kept.
        val exchanges = feature.resolvedOperationExchanges.associateBy { it.operation.operationId }
        assertThat(spec.version).isEqualTo(AsyncApiVersion.V2)
        assertThat(exchanges.getValue("receiveOrder").direction).isEqualTo(Action.RECEIVE)
        assertThat(exchanges.getValue("sendEvent").direction).isEqualTo(Action.SEND)
        assertThat(exchanges.getValue("sendEvent").operation.ralraroTrigger).isEqualTo(HookSpec("true"))
        assertThat(spec.servers().map { it.protocol }).containsExactly("kafka")

        val order = exchanges.getValue("receiveOrder").operation.messagePattern
        assertThat(order.examples.map { it.name }).containsExactly("first")
        // The spec's own example must pass its own message pattern, while a tags array of numbers
        // must be rejected.
        assertThat(order.matches(order.examples.single().messageValue, feature.resolver).isSuccess()).isTrue()
        assertThat(order.matches(MessageValue(emptyMap(), parsedJSON("""{"tags": [1]}""")), feature.resolver).isSuccess()).isFalse()
    }

    @Test
    fun `externalised examples replace the spec's exchanges only when there are some`(@TempDir dir: File) {
        val feature = load("orders-v3.yaml").feature()
        // System properties are shared by the whole JVM, so the directory is set only inside try
        // and cleared in finally.
        System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", dir.path)
        try {
            // With an empty directory the same feature instance is returned unchanged.
            assertThat(feature.withExternalisedExamples()).isSameAs(feature)
            // The file's receive and send topics match the spec's two channels, so its example
            // replaces the spec's one.
            File(dir, "ext.json").writeText("""{"name": "ext", "receive": {"topic": "place-order", "payload": {"id": 7, "items": []}},
                "send": {"topic": "order-placed", "payload": {"id": 7}}}""")
            val exchange = feature.withExternalisedExamples().resolvedOperationExchanges.single()
            assertThat(exchange.example?.name).isEqualTo("ext")
            // The reply operation's message example comes from the file's send part, whose payload
            // has id 7.
            assertThat(exchange.replyOperation?.messageExample?.messageValue?.payloadAsString()).contains("7")
        } finally {
            System.clearProperty("RALRARO_KAFKA_EXAMPLES_DIR")
        }
    }
}
