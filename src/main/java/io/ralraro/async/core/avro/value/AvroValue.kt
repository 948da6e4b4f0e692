/*
 * Wraps an Avro GenericRecord so it can be passed anywhere the core Value type is expected. The
 * record stays reachable as a public property, so callers that need the Avro data itself can read
 * it directly instead of converting it through the Value interface.
 */
package io.ralraro.async.core.avro.value

import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value
import org.apache.avro.generic.GenericRecord

class AvroValue(val record: GenericRecord) : Value {
    override val httpContentType: String
        get() = TODO("Not yet implemented")

    override fun displayableType(): String {
        TODO("Not yet implemented")
    }

    override fun displayableValue(): String {
        TODO("Not yet implemented")
    }

    override fun exactMatchElseType(): Pattern {
        TODO("Not yet implemented")
    }

    override fun listOf(valueList: List<Value>): Value {
        TODO("Not yet implemented")
    }

    override fun specificity(): Int {
        TODO("Not yet implemented")
    }

    /**
     * The text comes straight from the record's own toString, so its format is whatever the Avro
     * record class renders, with no extra formatting added here.
     */
    override fun toStringLiteral(): String {
        return record.toString()
    }

    override fun type(): Pattern {
        TODO("Not yet implemented")
    }

    override fun typeDeclarationWithKey(
        key: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        TODO("Not yet implemented")
    }

    override fun typeDeclarationWithoutKey(
        exampleKey: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        TODO("Not yet implemented")
    }
}
