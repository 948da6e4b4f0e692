/*
 * Hands out a free local port on each call.
 */
package io.ralraro.async.core.runtime

import java.net.ServerSocket

class PortProvider {
    fun nextPort(): Int = ServerSocket(0).use { it.localPort }
}
