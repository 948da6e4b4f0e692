/*
 * Stand-in for the maker's core library utilities (io.ralraro.core.utilities): settings flags and
 * readable exception messages.
 */
package io.ralraro.core.utilities

object Flags {
    /**
     * The system property wins over the environment variable; anything but "true" is false.
     */
    fun getBooleanValue(name: String, default: Boolean): Boolean =
        (System.getProperty(name) ?: System.getenv(name))?.toBooleanStrictOrNull() ?: default
}

object Utilities {
    /**
     * The message of the exception and of each cause beneath it, one per line.
     */
    fun exceptionCauseMessage(t: Throwable): String =
        generateSequence(t) { it.cause.takeIf { cause -> cause !== it } }
            .map { it.message ?: it.javaClass.simpleName }
            .distinct()
            .joinToString(System.lineSeparator())
}
