/*
 * Response envelope with an ok flag, an optional message and a FormaPagamento list.
 */
package br.com.sellefen.vpmgourmet.data.models

data class FormasPagamentoResponse(
    val ok: Boolean,
    val message: String? = null,
    val formas: List<FormaPagamento> = emptyList()
)
