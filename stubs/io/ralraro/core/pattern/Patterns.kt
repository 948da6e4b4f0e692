/*
 * Stand-in for the maker's core library patterns, which no registry serves: object, null, string,
 * number, boolean, list, one-of, enum, exact-value, reference and anything patterns. Each really
 * matches values and reports every mismatch with the key path where it happened.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlin.random.Random

internal fun mismatch(expected: String, actual: Value?): Result.Failure =
    Result.Failure("Expected $expected, actual was ${actual?.let { "${it.displayableValue()} (${it.displayableType()})" } ?: "nothing"}")

private fun parseWith(pattern: Pattern, value: Value, resolver: Resolver): Value {
    val result = pattern.matches(value, resolver)
    if (result is Result.Failure) throw ContractException(result.reportString())
    return value
}

data class JSONObjectPattern(val pattern: Map<String, Pattern> = emptyMap(), val typeAlias: String? = null) : Pattern {
    override val typeName: String = "json object"

    fun patternForKey(key: String): Pattern? = pattern[key] ?: pattern["$key?"]

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch(typeName, sampleData)
        val actual = sampleData.jsonObject
        val declared = pattern.keys.map { it.removeSuffix("?") }.toSet()
        val missing = pattern.keys.filter { !it.endsWith("?") && it !in actual }
            .map { Result.Failure("Expected key named \"$it\" was missing", breadCrumb = it) }
        val unexpected = resolver.unexpectedKeyCheck.unexpectedKeys(declared, actual.keys)
            .map { Result.Failure("Key named \"$it\" was unexpected", breadCrumb = it) }
        val mismatches = pattern.mapNotNull { (key, valuePattern) ->
            val name = key.removeSuffix("?")
            val value = actual[name] ?: return@mapNotNull null
            (resolver.matchesPattern(name, valuePattern, value) as? Result.Failure)
        }
        return Result.fromFailures(missing + unexpected + mismatches)
    }

    override fun generate(resolver: Resolver): Value =
        JSONObjectValue(pattern.entries.associate { (key, value) -> key.removeSuffix("?") to value.generate(resolver) })

    override fun parse(value: String, resolver: Resolver): Value = parseWith(this, parsedJSON(value), resolver)
}

object NullPattern : Pattern {
    override val typeName: String = "null"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NullValue) Result.Success() else mismatch(typeName, sampleData)
    override fun generate(resolver: Resolver): Value = NullValue
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isBlank() || value.trim() == "null") NullValue else throw ContractException("Expected null, actual was $value")
}

class StringPattern : Pattern {
    override val typeName: String = "string"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is StringValue) Result.Success() else mismatch(typeName, sampleData)
    override fun generate(resolver: Resolver): Value = StringValue((1..5).map { ('A'..'Z').random() }.joinToString(""))
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
}

class NumberPattern(val isDoubleFormat: Boolean = true) : Pattern {
    override val typeName: String = if (isDoubleFormat) "number" else "integer"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData !is NumberValue -> mismatch(typeName, sampleData)
        !isDoubleFormat && sampleData.number.toDouble() % 1.0 != 0.0 -> mismatch(typeName, sampleData)
        else -> Result.Success()
    }
    override fun generate(resolver: Resolver): Value = NumberValue(Random.nextInt(1, 1000))
    override fun parse(value: String, resolver: Resolver): Value =
        parseWith(this, NumberValue(value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()
            ?: throw ContractException("Expected $typeName, actual was \"$value\"")), resolver)
}

class BooleanPattern : Pattern {
    override val typeName: String = "boolean"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else mismatch(typeName, sampleData)
    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
    override fun parse(value: String, resolver: Resolver): Value =
        BooleanValue(value.trim().toBooleanStrictOrNull() ?: throw ContractException("Expected boolean, actual was \"$value\""))
}

data class ListPattern(val pattern: Pattern) : Pattern {
    override val typeName: String = "list of ${pattern.typeName}"
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("json array", sampleData)
        return Result.fromFailures(sampleData.list.mapIndexedNotNull { index, item ->
            resolver.matchesPattern("[$index]", pattern, item) as? Result.Failure
        })
    }
    override fun generate(resolver: Resolver): Value = JSONArrayValue(listOf(pattern.generate(resolver)))
    override fun parse(value: String, resolver: Resolver): Value = parseWith(this, parsedJSON(value), resolver)
}

/** Matches when any one of its patterns matches (oneOf / anyOf). */
data class AnyPattern(val pattern: List<Pattern>) : Pattern {
    override val typeName: String = pattern.joinToString(" or ") { it.typeName }
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it.isSuccess() }) return Result.Success()
        return Result.Failure("Expected one of: $typeName", cause = Result.fromFailures(results.filterIsInstance<Result.Failure>()) as? Result.Failure)
    }
    override fun generate(resolver: Resolver): Value = pattern.first().generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value {
        pattern.forEach { candidate -> runCatching { return parseWith(candidate, candidate.parse(value, resolver), resolver) } }
        throw ContractException("Expected one of: $typeName, actual was \"$value\"")
    }
}

data class EnumPattern(val values: List<Value>) : Pattern {
    override val typeName: String = "one of ${values.joinToString(", ") { it.displayableValue() }}"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (values.any { it == sampleData }) Result.Success() else mismatch(typeName, sampleData)
    override fun generate(resolver: Resolver): Value = values.random()
    override fun parse(value: String, resolver: Resolver): Value =
        values.firstOrNull { it.toStringLiteral() == value } ?: throw ContractException("Expected $typeName, actual was \"$value\"")
}

data class ExactValuePattern(val pattern: Value) : Pattern {
    override val typeName: String = pattern.displayableValue()
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == pattern) Result.Success() else mismatch(typeName, sampleData)
    override fun generate(resolver: Resolver): Value = pattern
    override fun parse(value: String, resolver: Resolver): Value = EnumPattern(listOf(pattern)).parse(value, resolver)
}

/** A reference to a named pattern, looked up through the resolver when used. */
data class DeferredPattern(val pattern: String) : Pattern {
    override val typeName: String = pattern
    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolver.getPattern(pattern).matches(sampleData, resolver)
    override fun generate(resolver: Resolver): Value = resolver.getPattern(pattern).generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value = resolver.getPattern(pattern).parse(value, resolver)
}

/** Accepts any value, for schemas that declare no type. */
object AnythingPattern : Pattern {
    override val typeName: String = "anything"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringValue("")
    override fun parse(value: String, resolver: Resolver): Value = runCatching { parsedJSON(value) }.getOrElse { StringValue(value) }
}
