/*
 * Result of saving a rotulo: ok flag, plus a nullable message and Mesa.
 */
package br.com.sellefen.vpmgourmet.data.models

data class SalvarRotuloResponse(
    val ok: Boolean,
    val message: String? = null,
    val mesa: Mesa? = null
)
