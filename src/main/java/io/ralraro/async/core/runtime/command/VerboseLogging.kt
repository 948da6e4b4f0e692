/*
 * Switches debug logging on or off for the commands' --verbose flag.
 */
package io.ralraro.async.core.runtime.command

import io.ralraro.core.log.logger

object VerboseLogging {
    fun configure(verbose: Boolean) {
        logger.verbose = verbose
    }
}
