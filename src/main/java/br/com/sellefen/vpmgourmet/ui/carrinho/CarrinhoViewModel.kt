/*
 * Backs the cart screen by holding the table number, label and status flags as Compose state, and
 * turns the CartStore items into request objects for two server calls. enviarParaComanda sends the
 * items to a table's tab, while finalizarPdv sends the items and their payments together in one
 * call. Both check their input first, set enviando while the request runs, and on success clear
 * the cart and set concluido. ErroApi messages are shown as they are, and other exceptions are
 * reported as a connection failure. carregarFormasPagamento fills formas separately, for the
 * payment step.
 */
package br.com.sellefen.vpmgourmet.ui.carrinho

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.ErroApi
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.EnviarFecharRequest
import br.com.sellefen.vpmgourmet.data.models.EnviarPedidoRequest
import br.com.sellefen.vpmgourmet.data.models.FormaPagamento
import br.com.sellefen.vpmgourmet.data.models.ItemCarrinhoRequest
import br.com.sellefen.vpmgourmet.data.models.ObservacaoRequest
import br.com.sellefen.vpmgourmet.data.models.PagamentoRequest
import br.com.sellefen.vpmgourmet.data.models.SaborRequest
import br.com.sellefen.vpmgourmet.ui.cart.CartStore
import java.util.UUID
import kotlinx.coroutines.launch

class CarrinhoViewModel(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
    val cartStore: CartStore,
) : ViewModel() {

    // Número da mesa/comanda e rótulo; pré-preenchidos com os valores
    // sugeridos pelo CartStore, que são consumidos (zerados) aqui.
    var numero by mutableStateOf("")
    var rotulo by mutableStateOf("")

    /**
     * The suggested values are read once, when the view model is created, and set to null so that
     * a later CartStore user does not receive them again.
     */
    init {
        cartStore.numeroSugerido?.let {
            numero = it
            cartStore.numeroSugerido = null
        }
        cartStore.rotuloSugerido?.let {
            rotulo = it
            cartStore.rotuloSugerido = null
        }
    }

    /**
     * enviando becomes true only after the checks pass, and the coroutine's finally block resets
     * it whether the call succeeds or fails.
     */
    var enviando by mutableStateOf(false)
        private set
    var erro by mutableStateOf<String?>(null)
        private set
    /**
     * concluido is only ever set to true in this class and never reset, so it marks a finished
     * send for the life of this view model.
     */
    var concluido by mutableStateOf(false)
        private set

    var formas by mutableStateOf<List<FormaPagamento>>(emptyList())
        private set

    /** Carrega as formas de pagamento da empresa da sessão. */
    fun carregarFormasPagamento() {
        viewModelScope.launch {
            try {
                // If the call or corpoOuErro throws, the empty catch keeps formas unchanged, which
                // is an empty list until a first success.
                val resp = apiClient.service().listarFormasPagamento(sessionManager.idEmpresa)
                formas = corpoOuErro(resp).formas
            } catch (_: Exception) {
                // silencioso: em caso de falha a lista atual é mantida
            }
        }
    }

    /**
     * Every cart item is mapped at send time. Flavours keep only their id, and observations keep
     * text, value and quantity.
     */
    private fun montarItens() = cartStore.itens.map { item ->
        ItemCarrinhoRequest(
            idProduto = item.produto.id,
            quantidade = item.quantidade,
            idUnidade = item.idUnidadeEscolhida,
            sabores = item.sabores.map { SaborRequest(it.id) },
            saboresTexto = item.saboresTexto,
            observacoes = item.observacoes.map {
                ObservacaoRequest(texto = it.texto, valor = it.valor, quantidade = it.quantidade)
            },
            observacaoManual = item.observacaoManual,
        )
    }

    fun enviarParaComanda() {
        // isBlank rejects input such as "  ", and the value actually sent is trimmed, so " 12 "
        // goes out as "12".
        if (numero.isBlank()) {
            erro = "Informe o número da mesa/comanda."
            return
        }
        if (cartStore.itens.isEmpty()) {
            erro = "Carrinho vazio."
            return
        }
        erro = null
        enviando = true

        viewModelScope.launch {
            try {
                val resp = apiClient.service().enviarPedido(
                    EnviarPedidoRequest(
                        idEmpresa = sessionManager.idEmpresa,
                        idGarcom = sessionManager.idGarcom,
                        numeroMesa = numero.trim(),
                        rotulo = rotulo.trim(),
                        itens = montarItens(),
                        chaveEnvio = UUID.randomUUID().toString(),
                    ),
                )
                // The returned body is not used here; the cart is cleared and concluido is set
                // only if corpoOuErro returns without throwing.
                corpoOuErro(resp)
                cartStore.limpar()
                concluido = true
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                // A null exception message falls back to "erro desconhecido" so the text never
                // ends in "null".
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            } finally {
                enviando = false
            }
        }
    }

    /**
     * Modo PDV: envia os itens e registra os pagamentos numa única chamada.
     */
    fun finalizarPdv(pagamentos: List<PagamentoRequest>) {
        if (numero.isBlank()) {
            erro = "Informe um número pra identificar essa venda."
            return
        }
        if (cartStore.itens.isEmpty()) {
            erro = "Carrinho vazio."
            return
        }
        // The checks run in order (number, then cart, then payments), and the first that fails
        // sets erro and stops before any request.
        if (pagamentos.isEmpty()) {
            erro = "Adicione ao menos uma forma de pagamento."
            return
        }
        erro = null
        enviando = true

        viewModelScope.launch {
            try {
                // Unlike enviarParaComanda, this request carries no chaveEnvio, and the items
                // travel under itensCarrinho together with the payments.
                val resp = apiClient.service().enviarEFechar(
                    EnviarFecharRequest(
                        idEmpresa = sessionManager.idEmpresa,
                        idGarcom = sessionManager.idGarcom,
                        numeroMesa = numero.trim(),
                        rotulo = rotulo.trim(),
                        itensCarrinho = montarItens(),
                        pagamentos = pagamentos,
                    ),
                )
                corpoOuErro(resp)
                cartStore.limpar()
                concluido = true
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            } finally {
                enviando = false
            }
        }
    }
}
