/*
 * Holds constant build metadata for ralraro-core; without @JvmName, Java still sees Kotlin's
 * default getters such as getVersion().
 */
package io.ralraro.ralraro.core

public object VersionInfo {
    public val version: String = "2.34.3"
    public val gitCommit: String = "25fe11fd118676740db5deb3273e7e8cb96f49b2"
    public val gitShortCommit: String = "25fe11fd"
    public val group: String = "io.ralraro"
    public val name: String = "ralraro-core"
    public fun describe(): String = "v2.34.3"
}
