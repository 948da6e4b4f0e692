/*
 * The plain Avro path: JSON through the JSON/Avro converters into Avro binary and back, unions and
 * nested records included, and a value of the wrong type refused with a readable reason. The
 * registry kind picks the framed (Confluent) or plain format.
 */
package io.ralraro.async.core.serde

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.internal.serde.avro.AvroSerializer
import io.ralraro.async.core.internal.serde.avro.ConfluentAvroSerializer
import io.ralraro.async.core.internal.serde.avro.PlainAvroSerializer
import org.apache.avro.Schema
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test

/**
 * Each test turns a JSON document into Avro binary with the schema below and reads it back,
 * comparing JSON trees rather than strings.
 */
class AvroSerializerTest {
    /**
     * The schema covers each case the tests need: a plain int, a nullable union with a null
     * default, an enum and an array of nested Line records.
     */
    private val schema = Schema.Parser().parse(
        """{"type":"record","name":"Order","fields":[
             {"name":"id","type":"int"},
             {"name":"note","type":["null","string"],"default":null},
             {"name":"status","type":{"type":"enum","name":"Status","symbols":["NEW","DONE"]}},
             {"name":"lines","type":{"type":"array","items":{"type":"record","name":"Line",
               "fields":[{"name":"sku","type":"string"},{"name":"qty","type":"long"}]}}}]}"""
    )
    private val mode = ExecutionMode.TEST
    /**
     * Output is compared through readTree, so key order and whitespace in the deserialized JSON
     * don't affect equality.
     */
    private val json = ObjectMapper()

    @Test
    fun `plain serializer round-trips a record with a union, an enum and nested records`() {
        val order = """{"id":7,"note":"fragile","status":"NEW","lines":[{"sku":"A-1","qty":2}]}"""
        val serializer = PlainAvroSerializer(schema)

        val bytes = serializer.serialize(order, mode)

        // id is the first field, so its zig-zag varint is the first byte; a framed payload would
        // start with magic byte 0 instead.
        assertThat(bytes[0]).isNotEqualTo(0.toByte()) // no framing: zig-zag 7 = 14
        assertThat(json.readTree(serializer.deserialize(bytes, mode))).isEqualTo(json.readTree(order))
        // Avro's generic reader hands strings back as Utf8, which is why note is compared through
        // toString.
        val record = serializer.deserializeRecord(bytes, mode)
        assertThat(record["id"]).isEqualTo(7)
        assertThat(record["note"].toString()).isEqualTo("fragile")
    }

    @Test
    fun `a missing optional value becomes null and a wrongly typed one is refused`() {
        val serializer = PlainAvroSerializer(schema)
        // note is left out entirely; after the round trip it must come back as JSON null.
        val withoutNote = """{"id":1,"status":"DONE","lines":[]}"""

        assertThat(json.readTree(serializer.deserialize(serializer.serialize(withoutNote, mode), mode))["note"].isNull).isTrue()
        // A string where the schema wants an int must fail, and the message must quote the
        // offending value.
        assertThatThrownBy { serializer.serialize("""{"id":"one","status":"DONE","lines":[]}""", mode) }
            .hasMessageContaining("Expected a value of Avro type int but got \"one\"")
        // LOST is not one of the Status symbols, so the message must name the enum.
        assertThatThrownBy { serializer.serialize("""{"id":1,"status":"LOST","lines":[]}""", mode) }
            .hasMessageContaining("enum 'Status'")
    }

    @Test
    fun `the Confluent kind frames the plain bytes with magic byte and schema id`() {
        val order = """{"id":3,"note":null,"status":"DONE","lines":[]}"""
        // Worked example: id 258 is 256 + 2, so its 4-byte big-endian form is 0, 0, 1, 2, after
        // magic byte 0.
        val confluent = AvroSerializer.create(schema, 258, SchemaRegistryKind.CONFLUENT)

        val framed = confluent.serialize(order, mode)

        assertThat(confluent).isInstanceOf(ConfluentAvroSerializer::class.java)
        assertThat(framed.copyOfRange(0, 5)).containsExactly(0, 0, 0, 1, 2)
        // After the 5-byte header the framed bytes must equal what the plain serializer writes for
        // the same JSON.
        assertThat(framed.copyOfRange(5, framed.size)).isEqualTo(PlainAvroSerializer(schema).serialize(order, mode))
        assertThat(json.readTree(confluent.deserialize(framed, mode))).isEqualTo(json.readTree(order))
        // A leading 1 instead of magic byte 0 must be refused before any Avro decoding.
        assertThatThrownBy { confluent.deserialize(byteArrayOf(1, 0, 0, 0, 1), mode) }.hasMessageContaining("magic byte")
    }
}
