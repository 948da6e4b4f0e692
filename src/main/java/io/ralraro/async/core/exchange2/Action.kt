/*
 * Names the two directions an operation can take and flips between them depending on which side is
 * acting.
 */
package io.ralraro.async.core.exchange2

import io.ralraro.async.core.ExecutionMode
import io.ralraro.core.pattern.ContractException

enum class Action(private val value: String) {
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String {
        return value;
    }

    fun forExecutionMode(mode: ExecutionMode): Action {
        // Any mode other than MOCK yields the opposite, so SEND becomes RECEIVE.
        if (mode == ExecutionMode.MOCK) return identity()
        return opposite()
    }

    fun forContractTest(label: String): Action {
        // Only the exact label ContractTest keeps the action; every other label flips it.
        if (label == "ContractTest") return this
        return opposite()
    }

    private fun opposite(): Action {
        return when (this) {
            SEND -> RECEIVE
            RECEIVE -> SEND
        }
    }

    private fun identity(): Action {
        return this
    }

    companion object {
        fun parse(s: String): Action {
            // Matching is case-sensitive on upper-case names while toString gives lower case, so
            // parse("send") throws a ContractException.
            when (s) {
                "SEND" -> return SEND
                "RECEIVE" -> return RECEIVE
                else -> throw ContractException("Invalid action: $s. It has to be either 'SEND' or 'RECEIVE'.")
            }
        }
    }
}
