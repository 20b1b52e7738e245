package br.com.sellefen.vpmgourmet.ui.cart

import br.com.sellefen.vpmgourmet.data.models.ObservacaoSelecionada
import br.com.sellefen.vpmgourmet.data.models.Produto
import java.util.UUID

/**
 * Item do carrinho local (sessao do app, ainda NAO persistido).
 *
 * Cada linha tem uma `chaveId` unica - mesmo produto simples vira linhas
 * separadas se o operador escolher sabores diferentes ou observacoes
 * diferentes.
 */
data class ItemCarrinhoLocal(
    val chaveId: String = UUID.randomUUID().toString(),
    val produto: Produto,
    val quantidade: Double,
    val precoUnitario: Double,
    /** Unidade escolhida (pode divergir do default do produto). */
    val idUnidadeEscolhida: Int = produto.idUnidade,
    val siglaUnidadeEscolhida: String = produto.siglaUnidade,
    /** Sabores adicionais selecionados. */
    val sabores: List<Produto> = emptyList(),
    /** Sabores em texto livre. */
    val saboresTexto: String = "",
    /** Observacoes do produto que o operador marcou como aplicaveis. */
    val observacoes: List<ObservacaoSelecionada> = emptyList(),
    /** Observacao manual digitada pelo operador. */
    val observacaoManual: String = ""
) {
    /** True quando a linha tem sabores, observacoes ou unidade diferente da padrao. */
    val temCustomizacao: Boolean
        get() = sabores.isNotEmpty() ||
            observacoes.isNotEmpty() ||
            observacaoManual.isNotBlank() ||
            idUnidadeEscolhida != produto.idUnidade

    /**
     * Line total with no rounding: 2.5 units at 10.0 give 25.0.
     */
    val totalItem: Double get() = precoUnitario * quantidade

    /**
     * Weighable products show three decimals in the default locale, so 1.25 reads "1.250 kg" or
     * "1,250 kg". Other products truncate, so 2.7 shows as "2".
     */
    val textoQuantidade: String get() =
        if (produto.ehPesavel) String.format("%.3f kg", quantidade)
        else quantidade.toInt().toString()
}
