/*
 * The raw tree of a spec file, read as YAML (which also reads JSON), and the model the loaders work
 * with. References inside the document ('#/...') are followed through the tree, hop by hop, and the
 * object they reach is read as the requested asyncapi-core model class. Also the pieces both
 * loaders share: the server list a channel is reachable on, and the examples an operation runs with.
 */
package io.ralraro.async.core.internal.spec

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asyncapi.model.Channel
import io.ralraro.async.core.asyncapi.model.Server
import io.ralraro.async.core.message.Example
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.withTag
import io.ralraro.core.pattern.ContractException
import java.io.File

internal class SpecDocument(val file: File, private val mode: ExecutionMode) {
    private val tree: JsonNode = mapper.readTree(file)

    fun <T> read(type: Class<T>): T = mapper.treeToValue(tree, type)

    /** [item] is either already a [type] (named [name]) or a reference; the result is named after the last reference. */
    fun <T> resolve(item: Any?, name: String, type: Class<T>): Pair<String, T> {
        if (type.isInstance(item)) return name to type.cast(item)
        var ref = (item as? Reference)?.ref ?: throw error("Expected a ${type.simpleName} or a reference at '$name', found $item")
        repeat(MAX_HOPS) {
            if (!ref.startsWith("#/")) throw error("Only references inside the spec are supported, found '$ref'")
            val node = tree.at(ref.removePrefix("#")).takeUnless { it.isMissingNode } ?: throw error("Reference '$ref' is not defined")
            val next = node.get(REF)?.asText() ?: return unescape(ref.substringAfterLast("/")) to mapper.treeToValue(node, type)
            ref = next
        }
        throw error("Reference '$ref' is part of a cycle")
    }

    private fun error(message: String) = ContractException(withTag("$message in ${file.path}", mode))

    private fun unescape(segment: String) = segment.replace("~1", "/").replace("~0", "~")

    companion object {
        private const val REF = "\$ref"
        private const val MAX_HOPS = 20
        private val mapper = ObjectMapper(YAMLFactory()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        const val TRIGGER_HOOK = "x-ralraro-trigger"
        const val SIDE_EFFECT_HOOK = "x-ralraro-side-effect"

        /** A channel that names no servers is available on all of them. */
        fun serversOf(channels: List<Channel>, name: String, servers: Map<String, Server>): List<Server> =
            channels.filter { it.address == name || it.name == name }.flatMap { channel ->
                if (channel.servers.isEmpty()) servers.values else channel.servers.mapNotNull(servers::get)
            }.distinct()

        /** One run per example of the message, or a single run without an example. */
        fun examplesOf(pattern: MessagePattern): List<Example?> = pattern.examples.ifEmpty { listOf(null) }
    }
}
