/*
 * Loads the latest orders for the session's company and waiter from the API and exposes them, a
 * loading flag and an error message as Compose state for the screen. carregar sets the flags,
 * launches a request in viewModelScope, then fills itens or erro and clears the loading flag.
 */
package br.com.sellefen.vpmgourmet.ui.ultimospedidos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.ErroApi
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.ItemUltimoPedido

import kotlinx.coroutines.launch

/**
 * Tela "Últimos Pedidos": carrega os últimos pedidos da empresa e do garçom da sessão.
 */
class UltimosPedidosViewModel(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
) : ViewModel() {

    var itens by mutableStateOf<List<ItemUltimoPedido>>(emptyList())
        private set
    var carregando by mutableStateOf(false)
        private set
    var erro by mutableStateOf<String?>(null)
        private set

    fun carregar() {
        carregando = true
        // Clearing erro before the request keeps an old message from showing during a new load;
        // itens keeps its previous list if this load fails.
        erro = null
        viewModelScope.launch {
            try {
                val resposta = apiClient.service().ultimosPedidos(
                    idEmpresa = sessionManager.idEmpresa,
                    idGarcom = sessionManager.idGarcom,
                ).corpoOuErro()
                itens = resposta.itens
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            } finally {
                // Runs after success and after either failure, so the loading flag is always
                // reset.
                carregando = false
            }
        }
    }
}
