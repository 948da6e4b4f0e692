/*
 * The payload pattern of a message whose schemaFormat is Avro (application/vnd.apache.avro*).
 * Avro payloads travel as bytes: encode turns received bytes into JSON text through the Avro
 * serializers (Confluent-framed bytes, magic byte 0 and a schema id, through the Confluent one,
 * anything else through the plain one), and decode turns the JSON text of an example or a generated
 * record into an AvroValue, which KafkaClient publishes. A value matches when the JSON-to-Avro
 * converter accepts it for the schema.
 */
package io.ralraro.async.core.internal.pattern.binary

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.avro.value.AvroValue
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.internal.serde.avro.AvroSerializer
import io.ralraro.async.core.internal.serde.avro.PlainAvroSerializer
import io.ralraro.async.core.internal.serde.avro.converter.ConversionUtils
import io.ralraro.async.core.internal.serde.avro.converter.JsonToAvroConverter
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.Value
import java.nio.ByteBuffer
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.apache.avro.util.RandomData

class AvroPattern(val schema: Schema) : Pattern, BinaryCodec {
    override val typeName: String = "avro ${schema.fullName}"

    override fun encode(bytes: ByteArray): String {
        val framed = bytes.size > 5 && bytes[0] == 0.toByte()
        if (framed) runCatching {
            return AvroSerializer.create(schema, ByteBuffer.wrap(bytes, 1, 4).int, SchemaRegistryKind.CONFLUENT).deserialize(bytes, ExecutionMode.TEST)
        }
        return PlainAvroSerializer(schema).deserialize(bytes, ExecutionMode.TEST)
    }

    override fun decode(bytes: ByteArray): Value = AvroValue(toRecord(String(bytes, Charsets.UTF_8)))

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData is AvroValue) return if (sampleData.record.schema == schema) Result.Success() else Result.Failure("Expected $typeName, actual was avro ${sampleData.record.schema.fullName}")
        return try {
            toRecord(sampleData?.toStringLiteral() ?: "null")
            Result.Success()
        } catch (e: Exception) {
            Result.Failure("Expected $typeName: ${e.message}")
        }
    }

    override fun generate(resolver: Resolver): Value = AvroValue(RandomData(schema, 1).first() as GenericRecord)

    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value).also { toRecord(value) }

    companion object {
        /**
         * The schema as the spec gives it: Avro schema text, or the schema object, in which the
         * spec model writes every unset attribute as null (a null default is dropped with them).
         */
        fun from(schema: JsonNode): AvroPattern =
            AvroPattern(Schema.Parser().parse(if (schema.isTextual) schema.asText() else withoutNulls(schema).toString()))

        private fun withoutNulls(node: JsonNode): JsonNode = when (node) {
            is ObjectNode -> node.deepCopy().apply { properties().removeIf { it.value.isNull }; properties().forEach { it.setValue(withoutNulls(it.value)) } }
            is ArrayNode -> node.deepCopy().apply { (0 until size()).forEach { set(it, withoutNulls(get(it))) } }
            else -> node
        }
    }

    private fun toRecord(json: String): GenericRecord =
        ConversionUtils.convert(schema, JsonToAvroConverter(), ObjectMapper().readTree(json)) as? GenericRecord
            ?: throw IllegalArgumentException("Expected a record of Avro type ${schema.fullName}, but got $json")
}
