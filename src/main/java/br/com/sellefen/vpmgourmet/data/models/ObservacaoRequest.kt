/*
 * Holds texto and valor, with quantidade set to 1 when omitted.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ObservacaoRequest(
    val texto: String,
    val valor: Double,
    val quantidade: Int = 1
)
