/*
 * Supplies constant build metadata for the dto module through a singleton object.
 */
package io.ralraro.build.reporter.dto

public object VersionInfo {
    @get:JvmName("getVersion")
    public val version: String = "0.2.9"
    @get:JvmName("getGitCommit")
    public val gitCommit: String = "cca7b7a2831db014ca11c845e933d9f18f185c31"
    /**
     * Holds the first eight characters of gitCommit, so both must be updated together.
     */
    @get:JvmName("getGitShortCommit")
    public val gitShortCommit: String = "cca7b7a2"
    @get:JvmName("getGroup")
    public val group: String = "io.ralraro.build-reporter"
    @get:JvmName("getName")
    public val name: String = "dto"
    public fun describe(): String = "v0.2.9"
}
