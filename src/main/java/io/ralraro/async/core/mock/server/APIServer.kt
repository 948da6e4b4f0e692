/*
 * A small HTTP server on localhost through which a caller drives a running mock: POST
 * /_expectations with a JSON list of {"topic", "count"} sets expectations (they add to those
 * already set), and GET /_expectations/verification returns the mock's verification result as
 * {"success", "errors"}. The port comes from the RALRARO_MOCK_API_PORT setting (system property or
 * environment variable), 9999 when unset.
 */
package io.ralraro.async.core.mock.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.mock.AsyncMock
import io.ralraro.async.core.mock.model.Expectation
import java.net.InetSocketAddress

class APIServer(private val mock: AsyncMock) {
    private val objectMapper = jacksonObjectMapper()
    private var server: HttpServer? = null

    /**
     * Read when the server starts, so a setting made before start is the one used.
     */
    val port: Int
        get() = read(PORT_SETTING).ifBlank { DEFAULT_PORT.toString() }.toInt()

    fun start() {
        val httpServer = HttpServer.create(InetSocketAddress("localhost", port), 0)
        httpServer.createContext(EXPECTATIONS_PATH) { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
        consoleLogWithTag("Mock API server is listening on http://localhost:$port$EXPECTATIONS_PATH", ExecutionMode.MOCK)
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path.trimEnd('/')
            when {
                path == EXPECTATIONS_PATH && exchange.requestMethod == "POST" -> setExpectations(exchange)
                path == VERIFICATION_PATH && exchange.requestMethod == "GET" ->
                    respond(exchange, 200, objectMapper.writeValueAsString(mock.expectationVerificationResult()))
                path == EXPECTATIONS_PATH || path == VERIFICATION_PATH -> respond(exchange, 405, error("Method ${exchange.requestMethod} is not allowed on $path"))
                else -> respond(exchange, 404, error("No such path: $path"))
            }
        }
    }

    /**
     * A body that is not a JSON list of expectations is refused with 400 and nothing is set.
     */
    private fun setExpectations(exchange: HttpExchange) {
        val expectations = try {
            objectMapper.readValue<List<Expectation>>(exchange.requestBody.readBytes())
        } catch (e: Exception) {
            respond(exchange, 400, error("Expected a JSON list of {\"topic\": string, \"count\": number}: ${e.message}"))
            return
        }
        mock.setExpectations(expectations)
        respond(exchange, 200, objectMapper.writeValueAsString(mapOf("expectations" to expectations)))
    }

    private fun error(message: String): String = objectMapper.writeValueAsString(mapOf("error" to message))

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PORT_SETTING = "RALRARO_MOCK_API_PORT"
        const val DEFAULT_PORT = 9999
        const val EXPECTATIONS_PATH = "/_expectations"
        const val VERIFICATION_PATH = "/_expectations/verification"
    }
}
