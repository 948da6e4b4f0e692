/*
 * Protocol names as the spec's servers give them, schema registry kinds, and small settings
 * helpers.
 */
package io.ralraro.async.core.constants

enum class AsyncProtocol(val value: String) {
    KAFKA_PROTOCOL("kafka"),
    SQS_PROTOCOL("sqs"),
    SNS_PROTOCOL("sns"),
    EVENTBRIDGE_PROTOCOL("eventbridge"),
    GOOGLE_PUBSUB_PROTOCOL("googlepubsub")
}

enum class SchemaRegistryKind {
    CONFLUENT
}

val newLine: String = System.lineSeparator()

/**
 * A setting is read from the system properties first, then from the environment; unset is "".
 */
fun read(name: String): String = System.getProperty(name) ?: System.getenv(name) ?: ""
