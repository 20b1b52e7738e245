/*
 * Reply with an ok flag, plus an optional message and Mesa that default to null.
 */
package br.com.sellefen.vpmgourmet.data.models

data class DividirContaResponse(
    val ok: Boolean,
    val message: String? = null,
    val mesa: Mesa? = null
)
