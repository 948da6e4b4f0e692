/*
 * Where an operation's messages carry their correlation id, read from an AsyncAPI runtime
 * expression such as "$message.header#/correlationId" or "$message.payload#/meta/id": the part of
 * the message (header or payload) and the JSON pointer path inside it. Finds the value at that
 * place and writes a value there.
 */
package io.ralraro.async.core.internal.message

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class OperationInfo(val location: String, val source: Source, val path: List<String>) {
    enum class Source(val expression: String) { HEADER("\$message.header"), PAYLOAD("\$message.payload") }

    fun valueIn(headers: JSONObjectValue, payload: Value): Value? {
        val root: Value = if (source == Source.HEADER) headers else payload
        return path.fold(root as Value?) { current, segment ->
            when (current) {
                is JSONObjectValue -> current.jsonObject[segment]
                is JSONArrayValue -> segment.toIntOrNull()?.let { current.list.getOrNull(it) }
                else -> null
            }
        }
    }

    /** Returns the payload with [value] written at [path]; missing objects on the way are created. */
    fun writeInto(payload: Value, value: Value): Value = write(payload, path, value)

    private fun write(current: Value?, remaining: List<String>, value: Value): Value {
        if (remaining.isEmpty()) return value
        val key = remaining.first()
        return when (current) {
            is JSONArrayValue -> {
                val index = key.toIntOrNull()?.takeIf { it in current.list.indices }
                    ?: throw ContractException("Correlation id location '$location' points outside the array at '$key'")
                JSONArrayValue(current.list.toMutableList().also { it[index] = write(it[index], remaining.drop(1), value) })
            }
            is JSONObjectValue -> JSONObjectValue(current.jsonObject + (key to write(current.jsonObject[key], remaining.drop(1), value)))
            else -> JSONObjectValue(mapOf(key to write(null, remaining.drop(1), value)))
        }
    }

    companion object {
        fun fromLocation(location: String): OperationInfo {
            val expression = location.substringBefore("#").trim()
            val source = Source.entries.firstOrNull { it.expression == expression }
                ?: throw ContractException("Invalid correlation id location '$location': expected it to start with \$message.header or \$message.payload")
            val pointer = location.substringAfter("#", "")
            val path = pointer.split("/").filter { it.isNotEmpty() }.map { it.replace("~1", "/").replace("~0", "~") }
            return OperationInfo(location, source, path)
        }
    }
}
