/*
 * Picks the AWS credentials for a client from its server settings: the static access key and
 * secret from the admin credentials when both are given, otherwise the SDK's default provider
 * chain (environment, system properties, profile files, container and instance roles).
 */
package io.ralraro.async.core.engine.admin.aws

import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider

object AwsCredentialsFactory {
    const val ACCESS_KEY_ID = "aws.access.key.id"
    const val SECRET_ACCESS_KEY = "aws.secret.access.key"

    /**
     * A partial pair, a blank value or a value that is not a String falls to the default chain.
     */
    fun credentialsFor(config: AsyncClientServerConfig): AwsCredentialsProvider {
        val accessKeyId = config.adminProps[ACCESS_KEY_ID] as? String
        val secretAccessKey = config.adminProps[SECRET_ACCESS_KEY] as? String

        return if (!accessKeyId.isNullOrBlank() && !secretAccessKey.isNullOrBlank()) {
            StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretAccessKey))
        } else {
            DefaultCredentialsProvider.create()
        }
    }
}
