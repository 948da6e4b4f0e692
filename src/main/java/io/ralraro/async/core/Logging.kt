/*
 * Console logging helpers that prefix each line with the execution mode's tag, plus the JSON
 * rendering of raw values used in logs and payloads.
 */
package io.ralraro.async.core

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.log.logger

private val jsonMapper = ObjectMapper()

fun withTag(message: String, mode: ExecutionMode = ExecutionMode.NONE): String =
    if (mode.tag.isEmpty()) message else "[${mode.tag}] $message"

@JvmName("withTagExtension")
fun String.withTag(mode: ExecutionMode): String = withTag(this, mode)

fun consoleLog(message: String) = logger.log(message)

fun consoleLogWithTag(message: String, mode: ExecutionMode = ExecutionMode.NONE) = logger.log(withTag(message, mode))

fun consoleLogWarningWithTag(message: String, mode: ExecutionMode = ExecutionMode.NONE) =
    logger.log(withTag("WARNING: $message", mode))

fun debugLogWithTag(message: String, mode: ExecutionMode = ExecutionMode.NONE) = logger.debug(withTag(message, mode))

/**
 * Strings stay as they are; maps, lists and other structures become their JSON text.
 */
fun Any?.asString(): String = when (this) {
    null -> ""
    is String -> this
    is Number, is Boolean -> toString()
    else -> jsonMapper.writeValueAsString(this)
}
