/*
 * Gives the smallest result shape: an ok flag and a message that may be null.
 */
package br.com.sellefen.vpmgourmet.data.models

data class OperacaoResponse(
    val ok: Boolean,
    val message: String? = null
)
