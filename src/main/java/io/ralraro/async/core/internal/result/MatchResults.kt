/*
 * Folds the optional results of matching a received message (for instance its correlation id)
 * into one Result: nothing to check counts as a match, and all failures are gathered into one
 * report.
 */
package io.ralraro.async.core.internal.result

import io.ralraro.core.Result

object MatchResults {
    fun evaluate(vararg results: Result?): Result =
        Result.fromFailures(results.filterIsInstance<Result.Failure>())
}
