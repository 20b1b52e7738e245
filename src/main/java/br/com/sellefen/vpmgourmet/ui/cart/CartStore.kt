package br.com.sellefen.vpmgourmet.ui.cart

import androidx.compose.runtime.mutableStateListOf
import br.com.sellefen.vpmgourmet.data.models.Produto

/**
 * Fonte de verdade do carrinho da sessao (Compose state).
 */
class CartStore {
    /**
     * Snapshot state list, so Compose recomposes on each change; callers see it only as a
     * read-only List.
     */
    private val _itens = mutableStateListOf<ItemCarrinhoLocal>()
    val itens: List<ItemCarrinhoLocal> get() = _itens

    /**
     * Adiciona produto simples ao carrinho com **incremento automatico** da
     * linha existente.
     *
     * Itens com sabores ou observacoes NAO entram aqui - esses entram ja
     * configurados via `adicionarConfigurado`.
     */
    fun adicionarSimples(produto: Produto) {
        // Only uncustomized lines are merged, so a configured line of the same product is never
        // incremented here.
        val idx = _itens.indexOfFirst { it.produto.id == produto.id && !it.temCustomizacao }
        if (idx >= 0) {
            val atual = _itens[idx]
            _itens[idx] = atual.copy(quantidade = atual.quantidade + 1.0)
        } else {
            _itens.add(
                ItemCarrinhoLocal(
                    produto = produto,
                    quantidade = 1.0,
                    precoUnitario = produto.precoVenda
                )
            )
        }
    }

    fun diminuirSimples(produtoId: Int) {
        val i = _itens.indexOfFirst { it.produto.id == produtoId && !it.temCustomizacao }
        if (i < 0) return
        val atual = _itens[i]
        // At or below one unit the line is removed, so a fractional quantity such as 0.5 never
        // goes negative.
        if (atual.quantidade <= 1.0) _itens.removeAt(i)
        else _itens[i] = atual.copy(quantidade = atual.quantidade - 1.0)
    }

    /** Adiciona linha JA CONFIGURADA (sabores + obs). */
    fun adicionarConfigurado(item: ItemCarrinhoLocal) {
        _itens.add(item)
    }

    /** Substitui a linha de origem com a versao editada (mesma `chaveId`). */
    fun substituir(chaveId: String, novo: ItemCarrinhoLocal) {
        val idx = _itens.indexOfFirst { it.chaveId == chaveId }
        // Keeps the original chaveId so later edits and removals still find this line; an unknown
        // key changes nothing.
        if (idx >= 0) _itens[idx] = novo.copy(chaveId = chaveId)
    }

    /** Atualiza apenas a quantidade da linha; quantidade <= 0 remove a linha. */
    fun alterarQuantidade(chaveId: String, quantidade: Double) {
        if (quantidade <= 0.0) {
            _itens.removeAll { it.chaveId == chaveId }
            return
        }
        val idx = _itens.indexOfFirst { it.chaveId == chaveId }
        if (idx >= 0) {
            _itens[idx] = _itens[idx].copy(quantidade = quantidade)
        }
    }

    fun remover(chaveId: String) {
        _itens.removeAll { it.chaveId == chaveId }
    }

    fun limpar() = _itens.clear()

    /** Quantidade simples deste produto (sem customizacao). */
    fun quantidadeSimplesDe(produtoId: Int): Int {
        // Fractional quantities are summed, then truncated: 0.5 + 0.75 gives 1.
        return _itens
            .filter { it.produto.id == produtoId && !it.temCustomizacao }
            .sumOf { it.quantidade }
            .toInt()
    }

    /** Total de unidades no carrinho. */
    val totalItens: Int get() = _itens.sumOf { it.quantidade }.toInt()

    /** Soma final do carrinho. */
    val totalValor: Double get() = _itens.sumOf { it.totalItem }

    /** Numero e rotulo sugeridos para identificar a venda. */
    var numeroSugerido: String? = null
    var rotuloSugerido: String? = null
}
