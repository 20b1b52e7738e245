/*
 * Holds idFormaPagamento and valor; troco defaults to 0.0, while nsu, aut and cardBrand default to
 * null.
 */
package br.com.sellefen.vpmgourmet.data.models

data class PagamentoRequest(
    val idFormaPagamento: Int,
    val valor: Double,
    val troco: Double = 0.0,
    val nsu: String? = null,
    val aut: String? = null,
    val cardBrand: String? = null
)
