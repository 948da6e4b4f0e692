/*
 * Stand-in for the maker's core library console logger (io.ralraro.core.log.logger): info lines go
 * to standard output unless silenced, debug lines only when verbose.
 */
package io.ralraro.core.log

class ConsoleLogger {
    @Volatile var verbose: Boolean = false
    @Volatile private var infoEnabled: Boolean = true

    fun log(message: String) {
        if (infoEnabled) println(message)
    }

    fun newLine() = log("")

    fun debug(message: String) {
        if (verbose) println(message)
    }

    fun debug(t: Throwable, message: String) {
        if (verbose) println("$message: ${t.message}")
    }

    fun disableInfoLogging() {
        infoEnabled = false
    }

    fun enableInfoLogging() {
        infoEnabled = true
    }
}

val logger = ConsoleLogger()
