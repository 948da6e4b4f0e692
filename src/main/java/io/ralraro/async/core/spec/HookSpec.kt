/*
 * A hook that an operation names through the x-ralraro-trigger or x-ralraro-side-effect extension:
 * a shell command, run with `sh -c`, whose output goes to the log. execute reports whether the
 * command ended with exit code 0. The extension is either the command text or an object with a
 * `command` field.
 */
package io.ralraro.async.core.spec

import io.ralraro.async.core.consoleLog
import io.ralraro.core.pattern.ContractException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class HookSpec(val command: String) {
    suspend fun execute(): Boolean = withContext(Dispatchers.IO) {
        val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().useLines { lines -> lines.forEach(::consoleLog) }
        process.waitFor() == 0
    }

    companion object {
        /** Null when the extension is absent. */
        fun from(extensions: Map<String, Any?>?, key: String): HookSpec? {
            val hook = extensions?.get(key) ?: return null
            val command = when (hook) {
                is String -> hook
                is Map<*, *> -> hook["command"]?.toString()
                else -> null
            }
            if (command.isNullOrBlank()) throw ContractException("Invalid '$key' hook: expected a command, found $hook")
            return HookSpec(command)
        }
    }
}
