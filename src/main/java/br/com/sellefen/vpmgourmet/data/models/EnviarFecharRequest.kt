/*
 * Request sending itensCarrinho together with pagamentos for one mesa, where rotulo defaults to an
 * empty string.
 */
package br.com.sellefen.vpmgourmet.data.models

data class EnviarFecharRequest(
    val idEmpresa: Int,
    val idGarcom: Int,
    val numeroMesa: String,
    val rotulo: String = "",
    val itensCarrinho: List<ItemCarrinhoRequest>,
    val pagamentos: List<PagamentoRequest>
)
