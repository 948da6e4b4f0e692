/*
 * Holds a summary message with a list of individual mismatch errors, and logs them as a tagged
 * header followed by a numbered list.
 */
package io.ralraro.async.core.errors

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine

class MismatchErrorException(
    override val message: String,
    val mismatchErrors: List<String>
) : Throwable() {

    fun logErrors(executionMode: ExecutionMode) {
        consoleLogWithTag("$message The mismatch errors are as follows:$newLine", executionMode)
        // Numbering starts at one, so the first error prints as "1. ...".
        mismatchErrors.forEachIndexed { index, error ->
            consoleLog("${index + 1}. $error$newLine")
        }
    }
}
