/*
 * Response carrying a single mesa with its item list, which defaults to empty.
 */
package br.com.sellefen.vpmgourmet.data.models

data class MesaAbertaResponse(
    val ok: Boolean,
    val message: String? = null,
    val mesa: Mesa? = null,
    val itens: List<ItemMesa> = emptyList()
)
