/*
 * Publishes messages to Kafka topics and runs background subscriber threads that hand each
 * received record to a callback. execute resolves the message and calls publish, which builds
 * a record, opens a new producer for that one send, blocks until the broker answers and then
 * closes the producer. startListening starts a thread that runs runSubscriber and pollMessages,
 * and waits on a latch that pollMessages releases once partitions are assigned and offsets are
 * positioned. Threads are kept in subscriberThreads, which stop interrupts and joins. Header
 * values go out as JSON bytes and are read back by toValue, which tries JSON first and then UTF-8
 * text.
 */
package io.ralraro.async.core.admin

import com.fasterxml.jackson.databind.ObjectMapper
import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.avro.value.AvroValue
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange.MessageResult
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.internal.serde.avro.PlainAvroSerializer
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.serverconfig.SchemaRegistryProps
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.BinaryValue
import java.time.Duration
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.joda.time.Instant

/**
 * A null or blank schema registry URL means payloads are sent with the byte array serializer and
 * no registry property is set.
 */
class KafkaClient(
    private val bootstrapServers: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val logMessages: Boolean = true,
    private val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig = AsyncExternalConfig(),
    private val serverConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.KAFKA_PROTOCOL,
    private val schemaRegistryConfig: SchemaRegistryProps?
) : AdminClient {
    override val adminSettings: TimeoutConfig
        get() = settings

    override val clientSettings: AsyncClientServerConfig
        get() = serverConfig

    /**
     * Guarded by synchronizing on the list itself in startListening and stop, because subscriber
     * threads can be added and stopped from different threads.
     */
    private val subscriberThreads: MutableList<Thread> = mutableListOf()
    private val schemaRegistryUrl: String? = schemaRegistryConfig?.url

    private fun logBrokerUsage() {
        consoleLogWithTag(
            "Using Kafka broker at: $bootstrapServers", executionMode
        )
    }

    /**
     * The duration covers resolving, producer creation, the blocking send and the producer close,
     * so it is not broker latency alone. Any exception from publish is turned into a failure
     * result, so callers never see it thrown.
     */
    override fun execute(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        logBrokerUsage()
        val started: Instant = Instant.now()

        val resolvedMessage: MessageValue = message ?: operation.resolve(resolver)
        if (logMessages) {
            val formattedMsg = resolvedMessage.toPrettyString()
            consoleLogWithTag(
                "Sending a message on kafka topic '${operation.channelName}':\n${formattedMsg}", executionMode
            )
        }

        try {
            val payload = resolvedMessage.payload
            // Avro payloads are passed as their record object so that KafkaAvroSerializer can
            // encode them when a Confluent registry is set, and as plain Avro binary otherwise;
            // every other payload goes out as raw bytes.
            when (payload) {
                is AvroValue -> if (usesAvroSerializer()) publish(operation, resolvedMessage, payload.record)
                    else publish(operation, resolvedMessage, PlainAvroSerializer(payload.record.schema).serialize(payload.toStringLiteral(), executionMode))
                else -> publish(operation, resolvedMessage, resolvedMessage.payloadAsBytes())
            }

            val completed = Instant.now()
            val result = MessageResult.create(
                message = resolvedMessage,
                result = Result.Success(),
                protocol = AsyncProtocol.KAFKA_PROTOCOL,
                pattern = operation.messagePattern
            )
            // Example: started at 1000 ms and completed at 1250 ms gives a duration of 250.
            return AsyncResult(result, operationExchange = exchange, duration = completed.millis - started.millis)
        } catch (e: Exception) {
            val completed = Instant.now()
            val errorMsg = e.message ?: "Some error occurred while sending the message"
            val result = MessageResult.create(resolvedMessage, Result.Failure(errorMsg), AsyncProtocol.KAFKA_PROTOCOL)
            return AsyncResult(result, operationExchange = exchange, duration = completed.millis - started.millis)
        }
    }

    /**
     * The executionMode parameter shadows the class field and is the one passed to the subscriber
     * thread.
     */
    override fun startListening(
        host: String, executionMode: ExecutionMode, topic: String, onMessage: (MessageValue) -> Unit
    ): Thread {
        logBrokerUsage()
        consoleLogWithTag("Subscribing to the topic: '$topic'...", executionMode)
        val latch = CountDownLatch(1)
        val thread = Thread { runSubscriber(this@KafkaClient, topic, onMessage, latch, executionMode) }
        thread.start()
        // Wait for the subscriber to be ready
        latch.await(10, TimeUnit.SECONDS)
        // Wait for the configured subscriber readiness time
        Thread.sleep(settings.timeToWaitForSubscriberToBeReady)

        // The thread is only registered after both waits, so a stop call made during those waits
        // does not reach it.
        synchronized(subscriberThreads) {
            subscriberThreads.add(thread)
        }

        return thread
    }

    /**
     * Interrupting first and joining afterwards lets all threads wind down in parallel; each join
     * waits at most one second, so a thread still running after that is dropped from the list but
     * keeps running.
     */
    override fun stop() {
        synchronized(subscriberThreads) {
            subscriberThreads.forEach { it.interrupt() }
            subscriberThreads.forEach { it.join(1000) }
            subscriberThreads.clear()
        }
    }

    /**
     * Blocking on the future makes a failed send surface here as an exception; it is logged and
     * rethrown so that execute can record it as a failure. The finally block releases the
     * producer on both paths.
     */
    fun <T> publish(operation: Operation, message: MessageValue, value: T) {
        val producerRecord = buildRecord(operation.channelName, value, message)
        val kafkaProducer = KafkaProducer<String, T>(createProducerProperties())
        try {
            kafkaProducer.send(producerRecord) { metadata: RecordMetadata?, exception: Exception? ->
                onSendComplete(this, operation, metadata, exception)
            }.get()
        } catch (e: Throwable) {
            consoleLogWithTag("Failed to send the message on the topic '${operation.channelName}': ${e.message}")
            throw e
        } finally {
            kafkaProducer.flush()
            kafkaProducer.close()
        }
    }

    /**
     * Each header value is JSON-encoded, so the string abc is sent as the five bytes "abc" with
     * its quotes. toValue on the consuming side parses it back.
     */
    private fun <T> buildRecord(topic: String, value: T, message: MessageValue): ProducerRecord<String, T> {
        val headers = message.headers.map {
            RecordHeader(it.key, ObjectMapper().writeValueAsBytes(it.value))
        }

        // The partition is fixed at 0 and the key is the empty string, so every message goes to
        // partition 0 of the topic.
        return ProducerRecord(topic, 0, "", value, headers)
    }

    /**
     * Partitions are assigned directly instead of subscribing to the group, so no rebalance
     * happens. The latch is released only after the seek, so a message published once
     * startListening returns lands after the consumer's start position. The loop only ends through
     * an exception, such as an interruption, and use then closes the consumer.
     */
    private fun pollMessages(
        topic: String, onMessage: (MessageValue) -> Unit, latch: CountDownLatch
    ) {
        val consumerProps: Properties = createConsumerProperties()
        KafkaConsumer<String, ByteArray>(consumerProps).use { consumer ->
            consumer.assign(fetchPartitions(topic, consumer))

            // When this flag is true, the subscriber replays everything the topic still retains
            // instead of starting at the end.
            val seekToBeginning: Boolean = Flags.getBooleanValue("RALRARO_KAFKA_SEEK_TO_BEGINNING", false)
            if (seekToBeginning) {
                consumer.seekToBeginning(consumer.assignment())
            } else {
                // The default is latest, but client or external properties can override it. Only
                // the exact string latest causes the seek to the end.
                val autoOffsetReset: Any? = consumerProps["auto.offset.reset"]
                if (autoOffsetReset == "latest") consumer.seekToEnd(consumer.assignment())
                consumer.commitSync()
            }

            latch.countDown()
            consoleLogWithTag("Subscriber started listening to '$topic'", executionMode)

            while (true) {
                val records: ConsumerRecords<String, ByteArray> = consumer.poll(Duration.ofMillis(100))
                // An empty poll adds another 100 ms sleep, so an idle cycle takes about 200 ms,
                // and a sleep that is interrupted ends the subscriber.
                if (records.isEmpty) {
                    Thread.sleep(100)
                    continue
                }

                // Only the topic, headers and value bytes reach the callback; the key is not
                // passed on.
                records.forEach { record ->
                    val headersMap: Map<String, Any> = headersToMap(record.headers())
                    val bytes: ByteArray = record.value()
                    val messageValue = MessageValue.create(record.topic(), headersMap, BinaryValue(bytes))
                    onMessage(messageValue)
                }

                // Offsets are committed after each batch has been handed to the callback.
                consumer.commitSync()
            }
        }
    }

    /**
     * Only exceptions cause a retry. A null result from partitionsFor becomes an empty list, which
     * assigns no partitions. Backoff grows linearly: failures on all three attempts sleep 100, 200
     * and 300 ms, plus up to 5 seconds of lookup per attempt, before the ContractException.
     */
    private fun fetchPartitions(topic: String, consumer: KafkaConsumer<String, ByteArray>): List<TopicPartition> {
        val maxRetries = 3
        for (attempt in 0 until maxRetries) {
            try {
                consoleLogWithTag("Attempt ${attempt + 1}: Fetching partitions for '$topic'...", executionMode)
                val partitionInfos = consumer.partitionsFor(topic, Duration.ofSeconds(5))
                return partitionInfos?.map { TopicPartition(it.topic(), it.partition()) } ?: emptyList()
            } catch (e: Exception) {
                consoleLogWithTag(
                    "Attempt ${attempt + 1}: Error fetching partitions for '$topic': ${e.message}", executionMode
                )
                Thread.sleep(100L * (attempt + 1))
            }
        }
        consoleLogWithTag("Failed to fetch partitions for '$topic' after $maxRetries attempts", executionMode)
        throw ContractException(withTag("No partitions found for topic: $topic", executionMode))
    }

    private fun usesAvroSerializer(): Boolean = !schemaRegistryUrl.isNullOrBlank() && schemaRegistryConfig?.kind == SchemaRegistryKind.CONFLUENT

    private fun createProducerProperties(): Properties {
        // No URL means bytes. A URL with the CONFLUENT kind means KafkaAvroSerializer. A URL with
        // any other kind falls back to bytes.
        val serializer = when {
            schemaRegistryUrl.isNullOrBlank() -> ByteArraySerializer::class.qualifiedName
            schemaRegistryConfig?.kind == SchemaRegistryKind.CONFLUENT -> KafkaAvroSerializer::class.qualifiedName
            else -> ByteArraySerializer::class.qualifiedName
        }

        val producerProperties = Properties().apply {
            put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
            put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer::class.qualifiedName)
            put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, serializer)
            // Limits how long send may block, for example while fetching metadata, to 30 seconds.
            put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 30000)

            if (!schemaRegistryUrl.isNullOrBlank()) {
                put("schema.registry.url", schemaRegistryUrl)
            }

            // Later puts override earlier ones, so external config wins over client and admin
            // properties, which in turn win over the defaults above.
            putAll(clientSettings.clientProps.producerProperties() + clientSettings.adminProps)
            putAll(externalConfig.producerProperties)
        }
        debugLogWithTag("producer properties: $producerProperties", executionMode)
        return producerProperties
    }

    private fun createConsumerProperties(): Properties {
        val consumerProperties = Properties().apply {
            put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer::class.qualifiedName)
            put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer::class.qualifiedName)
            put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
            // A random UUID gives every consumer its own group, so separate runs or subscribers
            // never share committed offsets.
            put(ConsumerConfig.GROUP_ID_CONFIG, "ralraro-${executionMode.name}-groupId-${UUID.randomUUID()}")
            put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true")
            put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest")
            put(ConsumerConfig.CLIENT_ID_CONFIG, "ralraro-${executionMode.name}-clientId")

            putAll(clientSettings.clientProps.consumerProperties() + clientSettings.adminProps)
            putAll(externalConfig.consumerProperties)
        }
        debugLogWithTag("consumer properties: $consumerProperties", executionMode)
        return consumerProperties
    }

    /**
     * A header is kept only if reading its key and value does not throw and neither is null. With
     * duplicate keys, associate keeps the last one.
     */
    private fun headersToMap(headers: Headers): Map<String, Any> {
        val iterator = headers.iterator()
        if (!iterator.hasNext()) return emptyMap()
        val validHeaders = headers.filter { header -> runCatching { header.key() != null && header.value() != null }.isSuccess }

        return validHeaders.associate { header ->
            header.key() to header.value().toValue()
        }
    }

    companion object {
        /**
         * Parses the bytes as JSON into maps, lists, strings, numbers or booleans, and falls back
         * to UTF-8 text. For example, the bytes {"a":1} become a map with a=1, while hello is not
         * valid JSON and becomes the string hello. Null or empty input, and the JSON null literal,
         * become the empty string.
         */
        fun ByteArray?.toValue(): Any {
            if (this == null || this.isEmpty()) return ""

            val value = try {
                ObjectMapper().readValue(this, Any::class.java)
            } catch (jsonException: Throwable) {
                try {
                    String(this, Charsets.UTF_8)
                } catch (stringException: Throwable) {
                    System.err.println(
                        "[KafkaClient] Failed to convert ByteArray to value: ${stringException.message}"
                    )
                    throw IllegalArgumentException(
                        "Failed to convert ByteArray to value. JSON error: ${jsonException.message}, String error: ${stringException.message}",
                        stringException
                    )
                }
            }
            return value ?: ""
        }

        /**
         * Runs on the subscriber thread. An interruption, whether thrown directly or carried as
         * the cause of another exception such as one raised by the Kafka client, ends the thread
         * quietly. Any other failure is logged and rethrown, which ends the thread. If it happens
         * before the latch is released, startListening waits the full 10 seconds.
         */
        private fun runSubscriber(
            client: KafkaClient,
            topic: String,
            onMessage: (MessageValue) -> Unit,
            latch: CountDownLatch,
            executionMode: ExecutionMode
        ) {
            try {
                client.pollMessages(topic, onMessage, latch)
            } catch (e: InterruptedException) {
                debugLogWithTag(
                    "The subscriber thread is interrupted. Shutting down the subscriber..", executionMode
                )
            } catch (e: Throwable) {
                if (e.cause is InterruptedException) {
                    debugLogWithTag(
                        "The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}",
                        executionMode
                    )
                    return
                }

                consoleLogWithTag(
                    "Failed to subscribe to the topic '$topic':$newLine${e.message}", executionMode
                )
                consoleLogWithTag(
                    "Ensure that kafka broker is running on the specified broker server urls.", executionMode
                )
                throw e
            }
        }

        /**
         * The producer calls this when the send completes. The same failure also reaches publish
         * through the future, which is where execute records it.
         */
        private fun onSendComplete(
            client: KafkaClient,
            operation: Operation,
            metadata: RecordMetadata?,
            e: Exception?
        ) {
            if (e != null) {
                val errorMsg = e.message ?: ""
                val msg = "Some error occurred while sending the message: $errorMsg"
                consoleLogWithTag(msg, client.executionMode)
                throw ContractException(withTag(msg, client.executionMode))
            } else consoleLogWithTag(
                "Message published successfully on topic '${operation.channelName}'", client.executionMode
            )
        }
    }
}
