/*
 * Sends the same fields as EnviarFecharRequest except pagamentos, plus a required chaveEnvio
 * string.
 */
package br.com.sellefen.vpmgourmet.data.models

data class EnviarPedidoRequest(
    val idEmpresa: Int,
    val idGarcom: Int,
    val numeroMesa: String,
    val rotulo: String = "",
    val itens: List<ItemCarrinhoRequest>,
    val chaveEnvio: String
)
