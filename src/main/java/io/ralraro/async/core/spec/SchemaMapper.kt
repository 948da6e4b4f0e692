/*
 * Turns AsyncAPI schemas into core patterns. It accepts the asyncapi-core model objects (version 2
 * and 3 schemas, multi-format schemas, references) as well as plain maps or JSON trees, by reading
 * them as a JSON tree first. A reference to '#/components/schemas/Name' becomes a DeferredPattern
 * named '(Name)', which the resolver finds among componentPatterns(). Optional object keys end
 * with '?'. It also turns a message's correlationId into the correlation of a CorrelatedMessage.
 */
package io.ralraro.async.core.spec

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.internal.message.OperationInfo
import io.ralraro.async.core.internal.pattern.binary.AvroPattern
import io.ralraro.async.core.message.CorrelatedMessage
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.mismatch
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.valueOf
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class SchemaMapper(
    private val schemas: Map<String, Any> = emptyMap(),
    private val correlationIds: Map<String, Any> = emptyMap()
) {
    /** The named component schemas, under the names their DeferredPatterns use. */
    fun componentPatterns(): Map<String, Pattern> =
        schemas.mapNotNull { (name, schema) -> toPattern(schema)?.let { patternName(name) to it } }.toMap()

    /** Null when there is no schema. */
    fun toPattern(schema: Any?): Pattern? = toNode(schema)?.let(::patternOf)

    /** Null when the correlation id names no location; a reference is looked up in the components. */
    fun toCorrelation(correlationId: Any): CorrelatedMessage.Correlation? {
        // A node holding a $ref is replaced by the correlation id stored under the reference's
        // last segment. For example, '#/components/correlationIds/orderId' is looked up as
        // 'orderId'. An undefined reference throws instead of returning null, and the looked-up
        // node is not followed further if it holds its own $ref.
        val node = toNode(correlationId)?.let { node ->
            val ref = node.field(REF)?.asText() ?: return@let node
            toNode(correlationIds[ref.substringAfterLast("/")] ?: throw ContractException("Correlation id $ref is not defined"))
        } ?: return null
        // A correlation id without a location is dropped. The description stays null when it is
        // absent or JSON null.
        val location = node.field("location")?.asText() ?: return null
        return CorrelatedMessage.Correlation(node.field("description")?.asText(), OperationInfo.fromLocation(location))
    }

    /**
     * Keywords are checked in a fixed order and the first one present decides the pattern: $ref,
     * schemaFormat, enum, const, oneOf/anyOf, allOf, then type. A schema with both $ref and type
     * therefore maps to the reference alone, and the other keywords are ignored.
     */
    private fun patternOf(node: JsonNode): Pattern {
        // A boolean schema 'true' accepts anything
        if (node.isBoolean) return AnythingPattern
        node.field(REF)?.let { return referenced(it.asText()) }
        node.field("schemaFormat")?.let { return formatted(it.asText(), node.field("schema")) }
        node.field("enum")?.let { values -> return EnumPattern(values.map(::valueOf)) }
        node.field("const")?.let { return ExactValuePattern(valueOf(it)) }
        (node.field("oneOf") ?: node.field("anyOf"))?.let { options -> return AnyPattern(options.map(::patternOf)) }
        node.field("allOf")?.let { return allOf(it, node) }
        // Without a type, properties implies object and otherwise items implies array. A list such
        // as ["string", "null"] yields an AnyPattern of a StringPattern and a NullPattern.
        val types = node.field("type")?.let { type -> if (type.isArray) type.map { it.asText() } else listOf(type.asText()) }
            ?: listOfNotNull(if (node.field("properties") != null) "object" else if (node.field("items") != null) "array" else null)
        return when (types.size) {
            0 -> AnythingPattern
            1 -> typed(types.single(), node)
            else -> AnyPattern(types.map { typed(it, node) })
        }
    }

    /**
     * An items array becomes a list whose elements may match any listed schema. Missing items lets
     * elements be anything. Unknown type names throw.
     */
    private fun typed(type: String, node: JsonNode): Pattern = when (type) {
        "object" -> objectPattern(node)
        "array" -> ListPattern(node.field("items")?.let { items ->
            if (items.isArray) AnyPattern(items.map(::patternOf)) else patternOf(items)
        } ?: AnythingPattern)
        "string" -> StringPattern()
        "integer" -> NumberPattern(isDoubleFormat = false)
        "number" -> NumberPattern()
        "boolean" -> BooleanPattern()
        "null" -> NullPattern
        else -> throw ContractException("Unsupported schema type '$type'")
    }

    private fun objectPattern(node: JsonNode): Pattern {
        // When additionalProperties is absent, true, or a schema object, asBoolean(true) gives
        // true, so an object with no properties is free-form. Only an explicit false gives an
        // empty JSONObjectPattern.
        val properties = node.field("properties")
        // An object without declared properties is free-form unless extra keys are forbidden.
        if ((properties == null || properties.isEmpty) && node.field("additionalProperties")?.asBoolean(true) != false)
            return AnyObjectPattern
        // Without required, every key becomes optional. For example, properties id and note with
        // required [id] give the keys "id" and "note?".
        val required = node.field("required")?.map { it.asText() }.orEmpty()
        return JSONObjectPattern(properties?.fields()?.asSequence()?.associate { (key, value) ->
            (if (key in required) key else "$key?") to patternOf(value)
        }.orEmpty())
    }

    /** The parts must all be objects; their keys are merged, and a key required by any part stays required. */
    private fun allOf(parts: JsonNode, node: JsonNode): Pattern {
        // Properties written beside allOf are added as one more part. A lone part is returned as
        // it is, even when it is not an object.
        val patterns = parts.map(::patternOf) + listOfNotNull(node.field("properties")?.let { objectPattern(node) })
        if (patterns.size == 1) return patterns.single()
        // A DeferredPattern is resolved through its component name with the parentheses of
        // patternName stripped, so referenced object schemas can be merged.
        val objects = patterns.map { part ->
            val resolved = if (part is DeferredPattern) schemaNamed(part.pattern.removeSurrounding("(", ")")) else part
            resolved as? JSONObjectPattern ?: throw ContractException("allOf is supported only for object schemas, found ${part.typeName}")
        }
        // Suppose one part has "id?" and another has "id". Then requiredKeys is {id}, "id?" is
        // dropped, and the result keeps "id". When the same key appears in several parts,
        // associate keeps the pattern of the last part.
        val keys = objects.flatMap { it.pattern.entries }
        val requiredKeys = keys.map { it.key }.filterNot { it.endsWith("?") }.toSet()
        return JSONObjectPattern(keys.filterNot { it.key.endsWith("?") && it.key.removeSuffix("?") in requiredKeys }
            .associate { it.key to it.value })
    }

    /**
     * Only schemas under #/components/schemas/ may be referenced, and the name must exist. The
     * target is not mapped here, which lets a schema refer to itself without looping.
     */
    private fun referenced(ref: String): Pattern {
        if (!ref.startsWith(SCHEMAS_PREFIX)) throw ContractException("Unsupported schema reference '$ref', expected one under $SCHEMAS_PREFIX")
        val name = ref.removePrefix(SCHEMAS_PREFIX)
        if (name !in schemas) throw ContractException("Schema reference '$ref' is not defined")
        return DeferredPattern(patternName(name))
    }

    private fun schemaNamed(name: String): Pattern =
        toPattern(schemas[name]) ?: throw ContractException("Schema '$name' is not defined")

    /**
     * The format is matched by prefix, so values with a version suffix still match. Avro is
     * checked first and needs a schema. The JSON-like formats map their schema as usual and match
     * anything without one. Any other format throws.
     */
    private fun formatted(format: String, schema: JsonNode?): Pattern {
        val jsonLike = JSON_FORMATS.any { format.startsWith(it) }
        if (format.startsWith(AVRO_FORMAT)) return AvroPattern.from(schema ?: throw ContractException("An Avro payload needs a schema"))
        if (!jsonLike) throw ContractException("Unsupported schemaFormat '$format'")
        return schema?.let(::patternOf) ?: AnythingPattern
    }

    /**
     * A JSON null counts as absent, so "type": null behaves like having no type.
     */
    private fun JsonNode.field(name: String): JsonNode? = get(name)?.takeUnless { it.isNull }

    /**
     * Any value that is not already a tree is converted through Jackson. A null input, or a tree
     * that is null or missing, gives null.
     */
    private fun toNode(schema: Any?): JsonNode? =
        (if (schema is JsonNode) schema else mapper.valueToTree<JsonNode>(schema))?.takeUnless { it.isNull || it.isMissingNode }

    /** Any JSON object, for object schemas that declare no properties. */
    private object AnyObjectPattern : Pattern {
        override val typeName: String = "json object"
        /**
         * Any JSON object matches, whatever its keys. Generation always yields an empty object.
         */
        override fun matches(sampleData: Value?, resolver: Resolver): Result =
            if (sampleData is JSONObjectValue) Result.Success() else mismatch(typeName, sampleData)
        override fun generate(resolver: Resolver): Value = JSONObjectValue(emptyMap())
        /**
         * Text that parses to anything other than a JSON object throws.
         */
        override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value).also {
            if (it !is JSONObjectValue) throw ContractException("Expected $typeName, actual was $value")
        }
    }

    companion object {
        private const val REF = "\$ref"
        private const val SCHEMAS_PREFIX = "#/components/schemas/"
        private const val AVRO_FORMAT = "application/vnd.apache.avro"
        private val JSON_FORMATS = listOf("application/vnd.aai.asyncapi", "application/schema+", "application/vnd.oai.openapi")
        private val mapper = ObjectMapper()

        /**
         * For example, "Order" becomes "(Order)". componentPatterns and referenced both name
         * patterns this way, and allOf strips the parentheses to find the schema again.
         */
        fun patternName(schemaName: String): String = "($schemaName)"
    }
}
