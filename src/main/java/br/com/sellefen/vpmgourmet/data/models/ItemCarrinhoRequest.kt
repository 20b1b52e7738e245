/*
 * Only idProduto and quantidade must be given; idUnidade defaults to 1, origem to "AppCartao", and
 * lists and texts to empty.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ItemCarrinhoRequest(
    val idProduto: Int,
    val quantidade: Double,
    val idUnidade: Int = 1,
    val sabores: List<SaborRequest> = emptyList(),
    val saboresTexto: String = "",
    val observacoes: List<ObservacaoRequest> = emptyList(),
    val observacaoManual: String = "",
    val origem: String = "AppCartao"
)
