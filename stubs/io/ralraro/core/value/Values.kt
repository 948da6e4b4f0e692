/*
 * Stand-in for the maker's core library values, which no registry serves: the value a message
 * carries (string, number, boolean, null, JSON object and array, raw bytes). Each knows its type
 * as a pattern and its literal text; JSON values render as JSON.
 */
package io.ralraro.core.value

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern

interface Value {
    val httpContentType: String get() = "text/plain"
    fun displayableType(): String = type().typeName
    fun displayableValue(): String = toStringLiteral()
    fun exactMatchElseType(): Pattern = ExactValuePattern(this)
    fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    fun specificity(): Int = 1
    fun toStringLiteral(): String
    fun type(): Pattern
    fun typeDeclarationWithKey(key: String, types: Map<String, Pattern>, exampleDeclarations: ExampleDeclarations): Pair<TypeDeclaration, ExampleDeclarations> =
        typeDeclarationWithoutKey(key, types, exampleDeclarations)
    fun typeDeclarationWithoutKey(exampleKey: String, types: Map<String, Pattern>, exampleDeclarations: ExampleDeclarations): Pair<TypeDeclaration, ExampleDeclarations> =
        TypeDeclaration("(${displayableType()})", types) to exampleDeclarations.copy(examples = exampleDeclarations.examples + (exampleKey to toStringLiteral()))
}

data class TypeDeclaration(val typeValue: String, val types: Map<String, Pattern> = emptyMap())

private val mapper = ObjectMapper()

/** The value as plain JVM data (maps, lists, strings, numbers), for writing it as JSON. */
fun Value.toNative(): Any? = when (this) {
    is JSONObjectValue -> jsonObject.mapValues { it.value.toNative() }
    is JSONArrayValue -> list.map { it.toNative() }
    is StringValue -> string
    is NumberValue -> number
    is BooleanValue -> booleanValue
    is NullValue -> null
    else -> toStringLiteral()
}

data class StringValue(val string: String = "") : Value {
    override fun toStringLiteral(): String = string
    override fun displayableValue(): String = "\"$string\""
    override fun type(): Pattern = StringPattern()
    override fun toString(): String = string
}

class NumberValue(val number: Number) : Value {
    override fun toStringLiteral(): String = number.toString()
    override fun type(): Pattern = NumberPattern()
    override fun equals(other: Any?): Boolean = other is NumberValue && other.number.toDouble() == number.toDouble()
    override fun hashCode(): Int = number.toDouble().hashCode()
    override fun toString(): String = toStringLiteral()
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toStringLiteral(): String = booleanValue.toString()
    override fun type(): Pattern = BooleanPattern()
    override fun toString(): String = toStringLiteral()
}

object NullValue : Value {
    override fun toStringLiteral(): String = "null"
    override fun type(): Pattern = NullPattern
    override fun toString(): String = toStringLiteral()
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override val httpContentType: String get() = "application/json"
    override fun toStringLiteral(): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(toNative())
    override fun type(): Pattern = JSONObjectPattern(jsonObject.mapValues { it.value.type() })
    override fun toString(): String = toStringLiteral()
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override val httpContentType: String get() = "application/json"
    override fun toStringLiteral(): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(toNative())
    override fun type(): Pattern = ListPattern(list.firstOrNull()?.type() ?: AnythingPattern)
    override fun toString(): String = toStringLiteral()
}

class BinaryValue(val byteArray: ByteArray = ByteArray(0)) : Value {
    override val httpContentType: String get() = "application/octet-stream"
    override fun toStringLiteral(): String = String(byteArray, Charsets.UTF_8)
    override fun displayableType(): String = "binary"
    override fun type(): Pattern = AnythingPattern
    override fun equals(other: Any?): Boolean = other is BinaryValue && other.byteArray.contentEquals(byteArray)
    override fun hashCode(): Int = byteArray.contentHashCode()
    override fun toString(): String = toStringLiteral()
}
