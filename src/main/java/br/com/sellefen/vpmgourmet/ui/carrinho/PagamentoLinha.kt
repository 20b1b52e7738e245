package br.com.sellefen.vpmgourmet.ui.carrinho

import br.com.sellefen.vpmgourmet.data.models.FormaPagamento

/**
 * Representa UMA linha inserida na tela de pagamento.
 *
 *  - [forma]: a `FormaPagamento` selecionada.
 *  - [valor]: valor pago nesta linha.
 *  - [troco]: troco devolvido (0 quando nao informado).
 *  - [nsu]: NSU da transacao, quando houver.
 *  - [aut]: autorizacao da transacao.
 *  - [bandeira]: bandeira do cartao, quando houver.
 */
data class PagamentoLinha(
    val forma: FormaPagamento,
    val valor: Double,
    val troco: Double = 0.0,
    val nsu: String? = null,
    val aut: String? = null,
    val bandeira: String? = null
)
