/*
 * Stand-in for the maker's licence library (io.ralraro.license), which no registry serves. The real
 * licence check is not available, so this stand-in always refuses: every use throws.
 */
package io.ralraro.license.core

object LicenseResolver {
    fun utilize(product: LicensedProduct, mode: Enum<*>) {
        throw IllegalStateException(
            "No licence for $product in ${mode.name} mode: the licence check of this build always refuses"
        )
    }
}
