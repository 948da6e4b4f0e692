/*
 * Converts between JSON text and unframed Avro binary for one record schema. serialize parses the
 * JSON with Jackson, builds a GenericRecord field by field through ConversionUtils with the
 * JSON-to-Avro converter, and writes it with a binary encoder. deserialize reads the binary back
 * into a record, then builds a Jackson object node field by field with the Avro-to-JSON converter
 * and writes it as a string.
 */
package io.ralraro.async.core.internal.serde.avro

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.serde.avro.converter.AvroToJsonConverter
import io.ralraro.async.core.internal.serde.avro.converter.ConversionUtils
import io.ralraro.async.core.internal.serde.avro.converter.JsonToAvroConverter
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory
import java.io.ByteArrayOutputStream

class PlainAvroSerializer(override val schema: Schema) : AvroSerializer {
    override fun serialize(data: String, mode: ExecutionMode): ByteArray {
        val json = ObjectMapper().readTree(data)
        val record = json.toAvroRecord(schema)

        return ByteArrayOutputStream().use { out ->
            val encoder = EncoderFactory.get().binaryEncoder(out, null)
            GenericDatumWriter<GenericRecord>(schema).write(record, encoder)
            // The binary encoder buffers its output, so without this flush toByteArray could miss
            // trailing bytes.
            encoder.flush()
            out.toByteArray()
        }
    }

    override fun deserialize(data: ByteArray, mode: ExecutionMode): String {
        val decoder = DecoderFactory.get().binaryDecoder(data, null)
        val record = GenericDatumReader<GenericRecord>(schema).read(null, decoder)
        return record.toJsonString()
    }

    private fun JsonNode.toAvroRecord(schema: Schema): GenericRecord {
        val record = GenericData.Record(schema)

        // Only fields declared in the schema are copied, so extra JSON properties are dropped; a
        // missing property gives null from this[fieldName], and the converter must handle that
        // null.
        schema.fields.forEach { field ->
            val fieldName = field.name()
            val fieldSchema = field.schema()
            record.put(fieldName, ConversionUtils.convert(fieldSchema, jsonToAvroConverter, this[fieldName]))
        }

        return record
    }

    private fun GenericRecord.toJsonString(): String {
        val mapper = ObjectMapper()
        val objectNode = mapper.createObjectNode()

        // Iteration follows schema field order, so the JSON output lists properties in the order
        // the schema declares them.
        this@toJsonString.schema.fields.forEach { field ->
            val fieldName = field.name()
            val fieldSchema = field.schema()
            objectNode.set<ObjectNode>(fieldName, ConversionUtils.convert(fieldSchema, avroToJsonConverter, this[fieldName]))
        }

        return mapper.writeValueAsString(objectNode)
    }

    companion object {
        /**
         * Each converter is a single shared instance in the companion object, used by every
         * serializer of this class.
         */
        private val jsonToAvroConverter = JsonToAvroConverter()
        private val avroToJsonConverter = AvroToJsonConverter()
    }
}
