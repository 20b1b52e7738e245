/*
 * Carries a recent-orders reply: success flag, optional message, item list.
 */
package br.com.sellefen.vpmgourmet.data.models

data class UltimosPedidosResponse(
    val ok: Boolean,
    val message: String? = null,
    val itens: List<ItemUltimoPedido> = emptyList(),
)
