/*
 * Client settings bound from a server entry's client block: extra properties for the producer and
 * the consumer of a Kafka client, and general properties that the other clients read, such as the
 * SQS polling settings. Every block is optional and empty when absent.
 */
package io.ralraro.async.core.serverconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class ClientConfig(
    @JsonProperty("producer") val producer: Map<String, Any> = emptyMap(),
    @JsonProperty("consumer") val consumer: Map<String, Any> = emptyMap(),
    @JsonProperty("properties") val properties: Map<String, Any> = emptyMap()
) {
    /**
     * Properties added to every producer the client opens.
     */
    fun producerProperties(): Map<String, Any> = producer

    /**
     * Properties added to every consumer the client opens.
     */
    fun consumerProperties(): Map<String, Any> = consumer
}
