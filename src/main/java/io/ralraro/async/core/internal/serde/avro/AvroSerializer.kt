/*
 * Defines how JSON strings and Avro bytes are converted for one schema, plus a factory that
 * chooses the wire format from the registry kind. deserializeRecord builds on deserialize: it
 * turns the bytes into a JSON string, then converts that plain JSON (unions unwrapped, as
 * deserialize writes it) back through the JSON-to-Avro converter into a GenericRecord of the same
 * schema.
 */
package io.ralraro.async.core.internal.serde.avro

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.SchemaRegistryKind
import org.apache.avro.Schema
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.internal.serde.avro.converter.ConversionUtils
import io.ralraro.async.core.internal.serde.avro.converter.JsonToAvroConverter
import org.apache.avro.generic.GenericRecord

interface AvroSerializer {
    val schema: Schema

    fun serialize(data: String, mode: ExecutionMode): ByteArray
    fun deserialize(data: ByteArray, mode: ExecutionMode): String

    fun deserializeRecord(data: ByteArray, mode: ExecutionMode): GenericRecord {
        val payload = this.deserialize(data, mode)
        return ConversionUtils.convert(schema, JsonToAvroConverter(), ObjectMapper().readTree(payload)) as GenericRecord
    }

    companion object SerializerFactory {
        fun create(schema: Schema, registryId: Int, registryKind: SchemaRegistryKind): AvroSerializer {
            return when (registryKind) {
                // Only CONFLUENT gets the framed format that carries registryId; every other kind
                // uses plain binary and ignores the id.
                SchemaRegistryKind.CONFLUENT -> ConfluentAvroSerializer(schema, registryId)
                else -> PlainAvroSerializer(schema)
            }
        }
    }
}
