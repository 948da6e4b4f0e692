/*
 * Wraps plain Avro binary in a framed format: a zero magic byte, a four-byte schema id, then the
 * payload. Both directions hand the Avro work to a PlainAvroSerializer for the same schema and
 * only add or strip the five-byte header. Errors are printed and rethrown unchanged.
 */
package io.ralraro.async.core.internal.serde.avro

import io.ralraro.async.core.ExecutionMode
import org.apache.avro.Schema
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.nio.ByteBuffer

class ConfluentAvroSerializer(override val schema: Schema, private val schemaId: Int,
                              private val plainSerializer: PlainAvroSerializer = PlainAvroSerializer(schema)) :
    AvroSerializer {
    companion object {
        private val MAGIC_BYTE = 0x0
    }

    override fun serialize(data: String, mode: ExecutionMode): ByteArray = try {
        val payload = plainSerializer.serialize(data, mode)
        ByteArrayOutputStream().use { out ->
            out.write(MAGIC_BYTE)
            // ByteBuffer is big-endian by default, so schema id 1 is written as the bytes 00 00 00
            // 01.
            out.write(ByteBuffer.allocate(4).putInt(schemaId).array())
            out.write(payload)
            out.toByteArray()
        }
    } catch (t: Throwable) {
        t.printStackTrace()
        throw t
    }

    override fun deserialize(data: ByteArray, mode: ExecutionMode): String = try {
        DataInputStream(ByteArrayInputStream(data)).use { dis ->
            val magic = dis.readByte().toInt()
            // Only the first byte is validated; the stored id is read and discarded below, so the
            // payload is always decoded with this instance's schema.
            if (magic != MAGIC_BYTE) throw Exception("Missing magic byte from the byteArray.")
            // Skip the 4-byte schema id
            dis.readInt()
            plainSerializer.deserialize(dis.readBytes(), mode)
        }
    } catch (t: Throwable) {
        t.printStackTrace()
        throw t
    }
}
