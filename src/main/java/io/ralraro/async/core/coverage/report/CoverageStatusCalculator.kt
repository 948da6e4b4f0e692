/*
 * Decides the coverage status of one channel-and-action operation from its async results. Sent
 * messages and reply messages are checked separately, each by topic and direction.
 */
package io.ralraro.async.core.coverage.report

import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange2.Action
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus

object CoverageStatusCalculator {

    // An operation counts as covered when a matching send or reply message was validated successfully
    fun resolveStatus(
        results: List<AsyncResult>,
        channel: String,
        action: Action
    ): CoverageStatus {
        val sends = results.filter {
            it.actualMessage != null &&
                it.actualMessage?.topic == channel &&
                it.operationExchange?.direction == action
        }
        // Replies are matched on replyDirection, so one result can count as a send for one action
        // and as a reply for another.
        val replies = results.filter {
            it.actualReplyMessage != null &&
                it.actualReplyMessage?.topic == channel &&
                it.operationExchange?.replyDirection == action
        }

        val sendSucceeded = sends.any { it.actualMessageResult?.isSuccess == true }
        val replySucceeded = replies.any { it.actualReplyMessageResult?.isSuccess == true }

        // An empty or unmatched result list leaves both flags false, giving NOT_IMPLEMENTED.
        return if (!sendSucceeded && !replySucceeded) CoverageStatus.NOT_IMPLEMENTED else CoverageStatus.COVERED
    }
}
