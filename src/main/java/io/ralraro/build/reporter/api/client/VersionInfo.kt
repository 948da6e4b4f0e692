/*
 * Exposes fixed build metadata for one module as read-only constants on a singleton, readable from
 * Kotlin as properties and from Java through named getters.
 */
package io.ralraro.build.reporter.api.client

public object VersionInfo {
    @get:JvmName("getVersion")
    public val version: String = "0.2.9"
    @get:JvmName("getGitCommit")
    public val gitCommit: String = "cca7b7a2831db014ca11c845e933d9f18f185c31"
    @get:JvmName("getGitShortCommit")
    public val gitShortCommit: String = "cca7b7a2"
    @get:JvmName("getGroup")
    public val group: String = "io.ralraro.build-reporter"
    @get:JvmName("getName")
    public val name: String = "api-client"
    public fun describe(): String = "v0.2.9"
}
