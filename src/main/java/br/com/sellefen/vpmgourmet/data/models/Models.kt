/*
 * Reads database flag strings as Booleans.
 */
package br.com.sellefen.vpmgourmet.data.models

fun String?.isTruthyDb(): Boolean {
    if (this == null) return false
    val v = trim().lowercase()
    // Trimmed and lowercased first, so " SIM " is true; null, "0" and any other text are false.
    return v == "true" || v == "1" || v == "s" || v == "sim"
}
