/*
 * Stand-in for a Confluent-compatible schema registry, for runs and tests on this machine: a small
 * HTTP server on localhost, on the JDK's own HTTP server, that keeps schemas in memory and gives
 * ids. It answers the registry calls the Avro serializers make:
 *   POST /subjects/{subject}/versions  {"schema": "..."}  ->  {"id": N}
 *   GET  /schemas/ids/{id}                                ->  {"schema": "..."}
 *   GET  /subjects/{subject}/versions                     ->  [1, 2, ...]
 * The same schema text gets the same id under every subject; a schema not yet seen under a subject
 * becomes its next version. Start it from the command line with
 * `java -cp <jar> io.ralraro.async.schemaregistry.SchemaRegistryStandInKt [port]` (8081 by default).
 */
package io.ralraro.async.schemaregistry

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.apache.avro.Schema

class SchemaRegistryStandIn(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val mapper = ObjectMapper()
    private val schemas = mutableListOf<String>()
    private val subjects = mutableMapOf<String, MutableList<Int>>()

    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): SchemaRegistryStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/').split("/").drop(1)
        try {
            when {
                exchange.requestMethod == "POST" && path.size == 3 && path[0] == "subjects" && path[2] == "versions" ->
                    reply(exchange, 200, mapOf("id" to register(path[1], exchange.requestBody.readBytes())))
                exchange.requestMethod == "GET" && path.size == 3 && path[0] == "schemas" && path[1] == "ids" -> {
                    val schema = synchronized(this) { path[2].toIntOrNull()?.let { schemas.getOrNull(it - 1) } }
                    if (schema == null) reply(exchange, 404, mapOf("error_code" to 40403, "message" to "Schema not found"))
                    else reply(exchange, 200, mapOf("schema" to schema))
                }
                exchange.requestMethod == "GET" && path.size == 3 && path[0] == "subjects" && path[2] == "versions" -> {
                    val versions = synchronized(this) { subjects[path[1]]?.indices?.map { it + 1 } }
                    if (versions == null) reply(exchange, 404, mapOf("error_code" to 40401, "message" to "Subject not found"))
                    else reply(exchange, 200, versions)
                }
                else -> reply(exchange, 404, mapOf("error_code" to 404, "message" to "HTTP 404 Not Found"))
            }
        } catch (e: Exception) {
            reply(exchange, 422, mapOf("error_code" to 42201, "message" to "Invalid schema: ${e.message}"))
        }
    }

    /**
     * The schema is parsed, so text that is not a valid Avro schema is refused, and stored in its
     * canonical form, so the same schema written differently gets the same id.
     */
    private fun register(subject: String, body: ByteArray): Int {
        val text = mapper.readTree(body)["schema"]?.asText() ?: throw IllegalArgumentException("Missing 'schema'")
        val schema = Schema.Parser().parse(text).toString()
        return synchronized(this) {
            val id = schemas.indexOf(schema).let { if (it >= 0) it + 1 else schemas.apply { add(schema) }.size }
            val versions = subjects.getOrPut(subject) { mutableListOf() }
            if (id !in versions) versions.add(id)
            id
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/vnd.schemaregistry.v1+json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val registry = SchemaRegistryStandIn(args.firstOrNull()?.toInt() ?: 8081).start()
    println("Schema registry stand-in listening on ${registry.url}")
    Runtime.getRuntime().addShutdownHook(Thread { registry.stop() })
}
