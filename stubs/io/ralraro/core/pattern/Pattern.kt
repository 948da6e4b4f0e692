/*
 * Stand-in for the maker's core library pattern contract, which no registry serves: a Pattern
 * matches a value (reporting each mismatch as a Result), generates a value of its type and parses
 * text into one. Also here: the contract exception, ReturnValue (a value or a failure), the rule
 * for undeclared keys, JSON parsing into values, and following one reference hop.
 */
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

interface Pattern {
    val typeName: String
    fun matches(sampleData: Value?, resolver: Resolver): Result
    fun generate(resolver: Resolver): Value
    fun parse(value: String, resolver: Resolver): Value
}

class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    exceptionCause: Throwable? = null
) : RuntimeException(errorMessage, exceptionCause) {
    constructor(errorMessage: String, exceptionCause: Throwable?) : this(errorMessage, "", exceptionCause)

    fun failure(): Result.Failure = Result.Failure(errorMessage, breadCrumb = breadCrumb)
    fun report(): String = failure().reportString()
}

sealed class ReturnValue<T> {
    abstract fun <U> withDefault(default: U, fn: (T) -> U): U
}

class HasValue<T>(val value: T) : ReturnValue<T>() {
    override fun <U> withDefault(default: U, fn: (T) -> U): U = fn(value)
}

class HasFailure<T>(val failure: Result.Failure, val message: String = failure.reportString()) : ReturnValue<T>() {
    constructor(message: String) : this(Result.Failure(message), message)

    override fun <U> withDefault(default: U, fn: (T) -> U): U = default
}

/** Decides which keys of a value count as unexpected for an object pattern. */
interface UnexpectedKeyCheck {
    fun unexpectedKeys(declared: Set<String>, actual: Set<String>): List<String>
}

object ValidateUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(declared: Set<String>, actual: Set<String>): List<String> = (actual - declared).toList()
}

object IgnoreUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(declared: Set<String>, actual: Set<String>): List<String> = emptyList()
}

private val jsonMapper = ObjectMapper()

fun parsedJSON(content: String): Value {
    val node = try {
        jsonMapper.readTree(content) ?: throw ContractException("Empty content is not JSON")
    } catch (e: ContractException) {
        throw e
    } catch (e: Exception) {
        throw ContractException("Could not parse JSON: ${e.message}", e)
    }
    return valueOf(node)
}

fun valueOf(node: JsonNode): Value = when {
    node.isObject -> JSONObjectValue(node.fields().asSequence().associate { it.key to valueOf(it.value) })
    node.isArray -> JSONArrayValue(node.map { valueOf(it) })
    node.isNumber -> NumberValue(node.numberValue())
    node.isBoolean -> BooleanValue(node.booleanValue())
    node.isNull || node.isMissingNode -> NullValue
    else -> StringValue(node.asText())
}

fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern =
    if (pattern is DeferredPattern) resolver.getPattern(pattern.pattern) else pattern
