/*
 * Shared entry point of the JSON/Avro converters. convert deals with what every schema position
 * has in common, missing values and unions, and hands the concrete schema to the converter: a
 * union takes the branch that the value fits (null goes to the union's null branch), and a
 * missing JSON value stays null for the Avro writer to accept or reject with its own message.
 */
package io.ralraro.async.core.internal.serde.avro.converter

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.NullNode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

object ConversionUtils {
    /**
     * JSON to Avro. For a union every non-null branch is tried in order and the first whose
     * result Avro accepts for that branch wins; when none fits, the error names the branches.
     */
    fun convert(schema: Schema, converter: JsonToAvroConverter, value: JsonNode?): Any? {
        val isNull = value == null || value.isNull || value.isMissingNode
        if (schema.type != Schema.Type.UNION) {
            return if (isNull) null else converter.convert(schema, value!!)
        }

        if (isNull) {
            if (schema.types.any { it.type == Schema.Type.NULL }) return null
            throw IllegalArgumentException("Value is missing but the schema ${schema.types.map { it.type }} does not allow null")
        }

        schema.types.filter { it.type != Schema.Type.NULL }.forEach { branch ->
            val converted = runCatching { convert(branch, converter, value) }.getOrNull()
            if (converted != null && GenericData.get().validate(branch, converted)) return converted
        }
        throw IllegalArgumentException("Value $value matches none of the union types ${schema.types.map { it.type }}")
    }

    /**
     * Avro to JSON. A null value becomes a JSON null; a union is resolved to the branch of the
     * value's actual type.
     */
    fun convert(schema: Schema, converter: AvroToJsonConverter, value: Any?): JsonNode {
        if (value == null) return NullNode.instance
        if (schema.type == Schema.Type.UNION) {
            val branch = schema.types[GenericData.get().resolveUnion(schema, value)]
            return convert(branch, converter, value)
        }
        return converter.convert(schema, value)
    }
}
