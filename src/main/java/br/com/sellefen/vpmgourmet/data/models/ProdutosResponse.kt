/*
 * Result of a product listing call; produtos defaults to an empty list when omitted.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ProdutosResponse(
    val ok: Boolean,
    val message: String? = null,
    val produtos: List<Produto> = emptyList()
)
