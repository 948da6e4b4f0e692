/*
 * Stand-in for the maker's licence library (io.ralraro.license), which no registry serves: the
 * products a licence can cover.
 */
package io.ralraro.license.core

enum class LicensedProduct {
    KAFKA
}
