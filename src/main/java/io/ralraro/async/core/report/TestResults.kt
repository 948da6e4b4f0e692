/*
 * Maps a core Result onto the reporter's test result: a success passes, anything else failed.
 */
package io.ralraro.async.core.report

import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

internal fun Result.testResult(): TestResult = if (isSuccess()) TestResult.Success else TestResult.Failed
