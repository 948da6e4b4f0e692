/*
 * Turns an Avro datum of a concrete (non-union) schema into a Jackson node: records and maps
 * become objects, arrays become arrays, strings and enum symbols become text, bytes and fixed
 * become their ISO-8859-1 text (as Avro's own JSON encoding writes them), and numbers and booleans
 * keep their type. Nested values go back through ConversionUtils, so unions and nulls are handled
 * at every depth.
 */
package io.ralraro.async.core.internal.serde.avro.converter

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.nio.ByteBuffer
import org.apache.avro.Schema
import org.apache.avro.generic.GenericFixed
import org.apache.avro.generic.GenericRecord

class AvroToJsonConverter {
    private val nodes = JsonNodeFactory.instance

    fun convert(schema: Schema, value: Any): JsonNode {
        return when (schema.type) {
            Schema.Type.RECORD -> nodes.objectNode().also { node ->
                val record = value as GenericRecord
                schema.fields.forEach { field ->
                    node.set<JsonNode>(field.name(), ConversionUtils.convert(field.schema(), this, record[field.name()]))
                }
            }
            Schema.Type.MAP -> nodes.objectNode().also { node ->
                (value as Map<*, *>).forEach { (key, item) ->
                    node.set<JsonNode>(key.toString(), ConversionUtils.convert(schema.valueType, this, item))
                }
            }
            Schema.Type.ARRAY -> nodes.arrayNode().also { node ->
                (value as Collection<*>).forEach { node.add(ConversionUtils.convert(schema.elementType, this, it)) }
            }
            Schema.Type.STRING, Schema.Type.ENUM -> nodes.textNode(value.toString())
            Schema.Type.BYTES -> {
                val buffer = (value as ByteBuffer).duplicate()
                nodes.textNode(String(ByteArray(buffer.remaining()).also { buffer.get(it) }, Charsets.ISO_8859_1))
            }
            Schema.Type.FIXED -> nodes.textNode(String((value as GenericFixed).bytes(), Charsets.ISO_8859_1))
            Schema.Type.INT -> nodes.numberNode((value as Number).toInt())
            Schema.Type.LONG -> nodes.numberNode((value as Number).toLong())
            Schema.Type.FLOAT -> nodes.numberNode((value as Number).toFloat())
            Schema.Type.DOUBLE -> nodes.numberNode((value as Number).toDouble())
            Schema.Type.BOOLEAN -> nodes.booleanNode(value as Boolean)
            Schema.Type.NULL -> nodes.nullNode()
            Schema.Type.UNION -> ConversionUtils.convert(schema, this, value)
            null -> throw IllegalArgumentException("Schema without a type: $schema")
        }
    }
}
