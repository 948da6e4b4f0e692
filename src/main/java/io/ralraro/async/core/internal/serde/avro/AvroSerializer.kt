/*
 * Defines how JSON strings and Avro bytes are converted for one schema, plus a factory that
 * chooses the wire format from the registry kind. deserializeRecord builds on deserialize: it
 * turns the bytes into a JSON string, then reads that JSON back through Avro's JSON decoder into a
 * GenericRecord of the same schema.
 */
package io.ralraro.async.core.internal.serde.avro

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.SchemaRegistryKind
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory

interface AvroSerializer {
    val schema: Schema

    fun serialize(data: String, mode: ExecutionMode): ByteArray
    fun deserialize(data: ByteArray, mode: ExecutionMode): String

    fun deserializeRecord(data: ByteArray, mode: ExecutionMode): GenericRecord {
        val payload = this.deserialize(data, mode)
        val reader = GenericDatumReader<GenericRecord>(schema)
        val decoder = DecoderFactory.get()
            .jsonDecoder(schema, payload)
        return reader.read(null, decoder)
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
