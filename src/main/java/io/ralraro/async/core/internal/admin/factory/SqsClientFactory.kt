/*
 * Builds the SqsClient that the SQS admin uses and the credentials that every SQS client uses:
 * the region from the admin settings (us-east-1 when absent), the endpoint override when one is
 * given, and the credentials picked by AwsCredentialsFactory.
 */
package io.ralraro.async.core.internal.admin.factory

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.engine.admin.aws.AwsCredentialsFactory
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import java.net.URI
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient

object SqsClientFactory {
    fun createCredentialsProvider(config: AsyncClientServerConfig): AwsCredentialsProvider =
        AwsCredentialsFactory.credentialsFor(config)

    /**
     * A blank endpoint keeps the SDK's endpoint for the region; one that is not a valid URI is
     * logged and also keeps it.
     */
    fun create(endpoint: String, config: AsyncClientServerConfig, mode: ExecutionMode): SqsClient {
        val builder = SqsClient.builder()
        builder.region(Region.of(config.adminProps["region"] as? String ?: "us-east-1"))
        if (endpoint.isNotBlank()) {
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", mode)
            }
        }
        builder.credentialsProvider(createCredentialsProvider(config))
        return builder.build()
    }
}
