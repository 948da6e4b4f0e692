/*
 * Stand-in for Confluent's io.confluent.kafka.serializers.KafkaAvroSerializer, which no registry
 * reachable here serves. It has only the members Kafka's producer calls (configure, serialize,
 * close). serialize registers the Avro record's schema (or, as Confluent's serializer does for
 * plain values, the primitive bytes or string schema) with the schema registry named by
 * `schema.registry.url`, under the subject `<topic>-value` (or `<topic>-key` for keys), through the
 * registry's REST call POST /subjects/{subject}/versions, and writes the framed bytes: magic byte
 * 0, the 4-byte big-endian schema id, then the record in Avro binary. Ids are cached per subject
 * and schema, so each schema is registered once per serializer.
 */
package io.confluent.kafka.serializers

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.time.Duration
import org.apache.avro.Schema
import org.apache.avro.generic.GenericContainer
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Serializer

class KafkaAvroSerializer : Serializer<Any> {
    private var registryUrl: String = ""
    private var isKey: Boolean = false
    private val schemaIds = mutableMapOf<Pair<String, Schema>, Int>()
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val mapper = ObjectMapper()

    override fun configure(configs: Map<String, *>, isKey: Boolean) {
        // Confluent accepts a comma-separated list of registry URLs; the first one is used here.
        registryUrl = configs[SCHEMA_REGISTRY_URL]?.toString()?.split(",")?.first()?.trim()?.trimEnd('/')
            ?: throw SerializationException("Missing required configuration '$SCHEMA_REGISTRY_URL'")
        this.isKey = isKey
    }

    override fun serialize(topic: String, data: Any?): ByteArray? {
        if (data == null) return null
        val (schema, datum) = when (data) {
            is GenericContainer -> data.schema to data
            is ByteArray -> Schema.create(Schema.Type.BYTES) to ByteBuffer.wrap(data)
            is String -> Schema.create(Schema.Type.STRING) to data
            else -> throw SerializationException("KafkaAvroSerializer can't serialize a ${data::class.java.name}")
        }
        val subject = "$topic-${if (isKey) "key" else "value"}"
        val id = synchronized(schemaIds) { schemaIds.getOrPut(subject to schema) { register(subject, schema) } }

        return ByteArrayOutputStream().use { out ->
            out.write(MAGIC_BYTE)
            out.write(ByteBuffer.allocate(4).putInt(id).array())
            val encoder = EncoderFactory.get().binaryEncoder(out, null)
            GenericDatumWriter<Any>(schema).write(datum, encoder)
            encoder.flush()
            out.toByteArray()
        }
    }

    override fun close() {
        schemaIds.clear()
    }

    private fun register(subject: String, schema: Schema): Int {
        val body = mapper.writeValueAsString(mapOf("schema" to schema.toString()))
        val request = HttpRequest.newBuilder(URI.create("$registryUrl/subjects/$subject/versions"))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", CONTENT_TYPE)
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            throw SerializationException("Error registering Avro schema with the schema registry at $registryUrl: ${e.message}", e)
        }
        if (response.statusCode() !in 200..299) {
            throw SerializationException("Error registering Avro schema for subject '$subject': HTTP ${response.statusCode()} ${response.body()}")
        }
        return mapper.readTree(response.body())["id"]?.takeIf { it.canConvertToInt() }?.intValue()
            ?: throw SerializationException("Schema registry answered without a schema id: ${response.body()}")
    }

    companion object {
        const val SCHEMA_REGISTRY_URL = "schema.registry.url"
        private const val MAGIC_BYTE = 0
        private const val CONTENT_TYPE = "application/vnd.schemaregistry.v1+json"
    }
}
