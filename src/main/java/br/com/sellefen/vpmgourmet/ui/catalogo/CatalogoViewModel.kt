/*
 * Holds the catalog screen's state as Compose snapshot state and fills it from the API in
 * viewModelScope coroutines. carregar fetches products for the current busca text and
 * grupoSelecionado, cancelling any earlier load, and definirGrupo sets the group and then reloads.
 * A per-product quantity map is built with aumentarSelecao and diminuirSelecao, then
 * confirmarSelecoes pushes it to cartStore by looking products up in the loaded list. Barcode and
 * product-code lookups ignore the filters, query the unfiltered list and return the first match
 * through a callback.
 */
package br.com.sellefen.vpmgourmet.ui.catalogo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.ErroApi
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.Produto
import br.com.sellefen.vpmgourmet.data.models.Subgrupo
import br.com.sellefen.vpmgourmet.ui.cart.CartStore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CatalogoViewModel(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
    val cartStore: CartStore,
) : ViewModel() {
    var produtos by mutableStateOf<List<Produto>>(emptyList())
        private set
    var carregando by mutableStateOf(false)
        private set
    var erro by mutableStateOf<String?>(null)
        private set
    var busca by mutableStateOf("")
    var grupos by mutableStateOf<List<Subgrupo>>(emptyList())
        private set
    var grupoSelecionado by mutableStateOf<Subgrupo?>(null)
        private set
    var modoConsulta by mutableStateOf(false)
    /**
     * Maps a product id to its chosen quantity. Ids are removed rather than kept at zero, and each
     * change assigns a new map so Compose sees it.
     */
    var selecaoAtual by mutableStateOf<Map<Int, Int>>(emptyMap())
        private set
    var avisoSelecao by mutableStateOf<String?>(null)

    fun quantidadeSelecionada(produtoId: Int): Int = selecaoAtual[produtoId] ?: 0

    fun aumentarSelecao(produtoId: Int) {
        selecaoAtual = selecaoAtual + (produtoId to quantidadeSelecionada(produtoId) + 1)
    }

    fun diminuirSelecao(produtoId: Int) {
        val atual = quantidadeSelecionada(produtoId)
        // Example: at 1 the id is dropped, and at 3 it becomes 2.
        selecaoAtual = if (atual <= 1) selecaoAtual - produtoId else selecaoAtual + (produtoId to atual - 1)
    }

    fun confirmarSelecoes() {
        val selecionados = selecaoAtual.filter { it.value > 0 }
        if (selecionados.isEmpty()) {
            avisoSelecao = "Nenhum item selecionado."
            return
        }
        // Only ids still present in produtos are sent. The map is cleared afterwards, so
        // selections for products missing from the current list are dropped silently, along with
        // pizza and weighable items.
        selecionados.forEach { (produtoId, quantidade) ->
            val produto = produtos.firstOrNull { it.id == produtoId } ?: return@forEach
            // Pizza e pesável ficam fora do envio em lote ao carrinho.
            if (produto.ehPizza || produto.ehPesavel) return@forEach
            // Each unit is a separate call, so a quantity of 3 means three adicionarSimples calls.
            repeat(quantidade) { cartStore.adicionarSimples(produto) }
        }
        selecaoAtual = emptyMap()
        avisoSelecao = "Itens enviados para o carrinho."
    }

    fun definirGrupo(grupo: Subgrupo?) {
        grupoSelecionado = grupo
        carregar()
    }

    fun carregarGrupos() {
        viewModelScope.launch {
            try {
                val body = apiClient.service().listarSubgrupos(sessionManager.idEmpresa).corpoOuErro()
                grupos = body.subgrupos
            } catch (_: Exception) {
                // falha ao carregar os grupos é ignorada
            }
        }
    }

    private var cargaProdutos: Job? = null

    fun carregar() {
        carregando = true
        erro = null
        // A newer load cancels the running one, so an older response never replaces the list.
        cargaProdutos?.cancel()
        cargaProdutos = viewModelScope.launch {
            try {
                // A blank or whitespace-only search is sent as null.
                val termo = busca.trim().ifBlank { null }
                val body = apiClient.service()
                    .listarProdutos(sessionManager.idEmpresa, termo, grupoSelecionado?.id)
                    .corpoOuErro()
                produtos = body.produtos
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation end the coroutine instead of being reported as a
                // connection error by the generic catch below.
                throw e
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            } finally {
                // When a newer carregar has cancelled this job, isActive is false. The newer job
                // already set carregando and will clear it itself, so skipping here keeps the
                // loading flag on.
                if (isActive) carregando = false
            }
        }
    }

    fun buscarPorCodigoBarras(codigo: String, onResultado: (Produto?) -> Unit) {
        // Blank barcodes never match, so an empty codigo finds nothing.
        buscarNoCatalogoInteiro(onResultado) { it.codigoBarras.isNotBlank() && it.codigoBarras == codigo }
    }

    fun buscarPorCodigoProduto(codigo: String, onResultado: (Produto?) -> Unit) {
        buscarNoCatalogoInteiro(onResultado) { produto ->
            val codigoProduto = produto.codigoProduto
            // Leading zeros are ignored on both sides, so "00123" matches "123".
            !codigoProduto.isNullOrBlank() && codigoProduto.trimStart('0') == codigo.trimStart('0')
        }
    }

    private fun buscarNoCatalogoInteiro(
        onResultado: (Produto?) -> Unit,
        filtro: (Produto) -> Boolean,
    ) {
        viewModelScope.launch {
            try {
                val body = apiClient.service()
                    .listarProdutos(sessionManager.idEmpresa, null, null)
                    .corpoOuErro()
                onResultado(body.produtos.firstOrNull(filtro))
            } catch (_: Exception) {
                // Any failure, including cancellation of the scope, reports null, the same as no
                // match.
                onResultado(null)
            }
        }
    }
}
