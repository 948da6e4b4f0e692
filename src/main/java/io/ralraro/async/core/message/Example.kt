/*
 * A named example message of an AsyncAPI message: the example's headers and payload as a
 * MessageValue. fromMessage reads the examples a v3 message declares; an example without a name
 * is named after its message and position.
 */
package io.ralraro.async.core.message

import com.asyncapi.v3._0_0.model.channel.message.Message

data class Example(val name: String, val messageValue: MessageValue) {
    fun toDisplayString(): String = "'$name'"

    companion object {
        fun fromMessage(message: Message): List<Example> =
            message.examples.orEmpty().mapIndexed { index, example ->
                Example(
                    name = example.name ?: "${message.name ?: "example"}_${index + 1}",
                    messageValue = MessageValue.fromMessageExample(example)
                )
            }
    }
}
