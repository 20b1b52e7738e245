/*
 * Loads the company's tables from the API into Compose state and exposes them sorted by the chosen
 * order. carregar raises the loading flag, clears the error and fetches in a coroutine; API errors
 * and other exceptions become an error message. Because mesas is a getter, changing ordem re-sorts
 * the last list without a new request.
 */
package br.com.sellefen.vpmgourmet.ui.mesas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.ErroApi
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.Mesa
import kotlinx.coroutines.launch

class MesasViewModel(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * Unsorted list from the last successful load; a failed load leaves it unchanged.
     */
    private var mesasBrutas by mutableStateOf<List<Mesa>>(emptyList())
    var carregando by mutableStateOf(false)
        private set
    var erro by mutableStateOf<String?>(null)
        private set
    var ordem by mutableStateOf(OrdemMesas.NUMERO)

    val nomeUsuario: String get() = sessionManager.nomeUsuario.orEmpty()

    /** Lista já ordenada conforme a [ordem] escolhida. */
    val mesas: List<Mesa>
        get() = when (ordem) {
            // Non-numeric ids sort last, so "10", "2", "A" become 2, 10, A.
            OrdemMesas.NUMERO -> mesasBrutas.sortedBy { it.idMesa.toIntOrNull() ?: Int.MAX_VALUE }
            // False sorts before true, so tables whose ultimoPedidoId is 0 go last, and the rest
            // run from the lowest order id.
            OrdemMesas.SEM_ATENDIMENTO ->
                mesasBrutas.sortedWith(compareBy({ it.ultimoPedidoId == 0 }, { it.ultimoPedidoId }))
            // Negating the id orders the tables that have an order from the highest id down.
            OrdemMesas.RECENTES ->
                mesasBrutas.sortedWith(compareBy({ it.ultimoPedidoId == 0 }, { -it.ultimoPedidoId }))
        }

    fun sair() = sessionManager.limparSessao()

    fun carregar() {
        carregando = true
        erro = null
        viewModelScope.launch {
            try {
                mesasBrutas = apiClient.service()
                    .listarMesas(sessionManager.idEmpresa)
                    .corpoOuErro()
                    .mesas
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            } finally {
                // Runs on success and on either failure, so the loading flag always drops.
                carregando = false
            }
        }
    }
}
