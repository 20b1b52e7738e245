/*
 * Outcome of a card charge: approved with NSU, optional authorization and brand; refused with a
 * message; or cancelled.
 */
package br.com.sellefen.vpmgourmet.data.pagamento

sealed class ResultadoCobrancaCartao {
    data class Aprovado(val nsu: String, val aut: String?, val bandeira: String?) : ResultadoCobrancaCartao()
    data class Recusado(val mensagem: String) : ResultadoCobrancaCartao()
    data object Cancelado : ResultadoCobrancaCartao()
}
