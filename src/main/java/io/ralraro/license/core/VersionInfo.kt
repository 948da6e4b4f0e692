/*
 * Holds constant build metadata for the license core module in a singleton object.
 */
package io.ralraro.license.core

public object VersionInfo {
    /**
     * The annotation pins the Java getter name, so Java callers use getVersion() on the instance.
     */
    @get:JvmName("getVersion")
    public val version: String = "0.9.7"
    @get:JvmName("getGitCommit")
    public val gitCommit: String = "8da2b1e34795322aba534d8108d8a4671d53f0e1"
    @get:JvmName("getGitShortCommit")
    public val gitShortCommit: String = "8da2b1e3"
    @get:JvmName("getGroup")
    public val group: String = "io.ralraro.license"
    @get:JvmName("getName")
    public val name: String = "core"
    public fun describe(): String = "v0.9.7"
}
