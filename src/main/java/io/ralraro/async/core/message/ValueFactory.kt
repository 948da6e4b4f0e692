/*
 * Turns message text into a core Value: JSON text (object, array, number, boolean, null) becomes
 * the matching JSON value, and any other text stays a plain string.
 */
package io.ralraro.async.core.message

import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

object ValueFactory {
    fun fromString(text: String): Value = runCatching { parsedJSON(text) }.getOrElse { StringValue(text) }
}
