package br.com.sellefen.vpmgourmet.ui.produto

import br.com.sellefen.vpmgourmet.data.models.Configuracao
import br.com.sellefen.vpmgourmet.data.models.ObservacaoSelecionada
import br.com.sellefen.vpmgourmet.data.models.Produto
import br.com.sellefen.vpmgourmet.data.models.isTruthyDb

/**
 * Calcula o preço do item considerando os sabores selecionados e as regras de preço
 * de sabores das Configurações do estabelecimento (com fallback para o preço base do produto).
 *
 * - [Configuracao.lancaMaiorPrecoSabores] — pega o maior preço entre os sabores selecionados
 * - [Configuracao.lancaPrecoMedioSabores] — média simples dos preços distintos por id
 * - [Configuracao.lancaPrecoRealSabores] — média dos preços (inclui repetições)
 * - sem flags ou sem sabores — usa o preço base do produto
 */
fun calcularPrecoComSabores(
    produtoBase: Produto,
    sabores: List<Produto>,
    configuracao: Configuracao?,
): Double {
    // Returning early on an empty list also matters below: maxOf throws on an empty list and
    // average gives NaN.
    if (sabores.isEmpty()) return produtoBase.precoVenda

    val usaMaior = configuracao?.lancaMaiorPrecoSabores.isTruthyDb()
    val usaMedio = configuracao?.lancaPrecoMedioSabores.isTruthyDb()
    val usaReal = configuracao?.lancaPrecoRealSabores.isTruthyDb()

    if (!usaMaior && !usaMedio && !usaReal) return produtoBase.precoVenda

    // If several flags are on, the highest price wins over the distinct average, which wins over
    // the plain average.
    return when {
        usaMaior -> sabores.maxOf { it.precoVenda }
        // Repeated ids count once, so prices 40, 40 (same id) and 60 give 50 here but 46.67 under
        // the plain average.
        usaMedio -> sabores
            .distinctBy { it.id }
            .map { it.precoVenda }
            .average()
        // usaReal (default quando apenas esse flag está ativo)
        else -> sabores.map { it.precoVenda }.average()
    }
}

/** Soma o preço das observações (por unidade) ao preço unitário com sabores. */
fun precoUnitarioComTudo(
    produtoBase: Produto,
    sabores: List<Produto>,
    observacoes: List<ObservacaoSelecionada>,
    configuracao: Configuracao?,
): Double {
    val base = calcularPrecoComSabores(produtoBase, sabores, configuracao)
    // Observation prices are per unit: 2 × 3.00 adds 6.00.
    return base + observacoes.sumOf { it.valor * it.quantidade }
}

/**
 * Texto resumido da composição de sabores para exibição no card/linha do carrinho.
 * Ex.: "1/2 Calabresa, 1/2 Mussarela".
 */
fun montarSaboresTexto(sabores: List<Produto>): String {
    if (sabores.isEmpty()) return ""
    val total = sabores.size
    // Groups by name, and fractions stay unreduced: 2 of 4 shows "2/4".
    val agrupado = sabores.groupingBy { it.nome }.eachCount()
    return agrupado.entries.joinToString(", ") { (nome, qtd) -> "$qtd/$total $nome" }
}
