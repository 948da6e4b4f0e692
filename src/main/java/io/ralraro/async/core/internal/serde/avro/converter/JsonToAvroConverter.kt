/*
 * Turns a JSON value into the Avro datum for a concrete (non-union) schema: records, enums,
 * arrays, maps, strings, bytes and fixed (from their ISO-8859-1 text, as Avro's own JSON encoding
 * writes them), and the numeric and boolean types. Nested values go back through ConversionUtils,
 * so unions and missing values are handled at every depth. A JSON value of the wrong kind fails
 * with a message naming the expected type and the value.
 */
package io.ralraro.async.core.internal.serde.avro.converter

import com.fasterxml.jackson.databind.JsonNode
import java.nio.ByteBuffer
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

class JsonToAvroConverter {
    fun convert(schema: Schema, value: JsonNode): Any? {
        return when (schema.type) {
            Schema.Type.RECORD -> {
                require(value, value.isObject, schema)
                GenericData.Record(schema).also { record ->
                    schema.fields.forEach { field ->
                        record.put(field.name(), ConversionUtils.convert(field.schema(), this, value[field.name()]))
                    }
                }
            }
            Schema.Type.ENUM -> {
                require(value, value.isTextual && schema.hasEnumSymbol(value.asText()), schema)
                GenericData.EnumSymbol(schema, value.asText())
            }
            Schema.Type.ARRAY -> {
                require(value, value.isArray, schema)
                GenericData.Array(schema, value.map { ConversionUtils.convert(schema.elementType, this, it) })
            }
            Schema.Type.MAP -> {
                require(value, value.isObject, schema)
                value.properties().associate { (key, item) -> key to ConversionUtils.convert(schema.valueType, this, item) }
            }
            Schema.Type.STRING -> {
                require(value, value.isTextual, schema)
                value.asText()
            }
            Schema.Type.BYTES -> {
                require(value, value.isTextual, schema)
                ByteBuffer.wrap(value.asText().toByteArray(Charsets.ISO_8859_1))
            }
            Schema.Type.FIXED -> {
                require(value, value.isTextual && value.asText().length == schema.fixedSize, schema)
                GenericData.Fixed(schema, value.asText().toByteArray(Charsets.ISO_8859_1))
            }
            Schema.Type.INT -> {
                require(value, value.isIntegralNumber && value.canConvertToInt(), schema)
                value.intValue()
            }
            Schema.Type.LONG -> {
                require(value, value.isIntegralNumber && value.canConvertToLong(), schema)
                value.longValue()
            }
            Schema.Type.FLOAT -> {
                require(value, value.isNumber, schema)
                value.floatValue()
            }
            Schema.Type.DOUBLE -> {
                require(value, value.isNumber, schema)
                value.doubleValue()
            }
            Schema.Type.BOOLEAN -> {
                require(value, value.isBoolean, schema)
                value.booleanValue()
            }
            Schema.Type.NULL -> {
                require(value, value.isNull, schema)
                null
            }
            Schema.Type.UNION -> ConversionUtils.convert(schema, this, value)
            null -> throw IllegalArgumentException("Schema without a type: $schema")
        }
    }

    private fun require(value: JsonNode, fits: Boolean, schema: Schema) {
        if (!fits) throw IllegalArgumentException("Expected a value of Avro type ${schema.type.getName()}${schema.nameSuffix()} but got $value")
    }

    private fun Schema.nameSuffix(): String = if (type in setOf(Schema.Type.RECORD, Schema.Type.ENUM, Schema.Type.FIXED)) " '$fullName'" else ""
}
