/*
 * Backs the login screen with Compose state. The fields start from credentials saved in
 * SessionManager, and a pending session-expiry notice from EstadoApp is moved into erro when the
 * object is built. carregarUsuarios loads the active waiters for the company id into usuarios.
 * entrar checks the inputs and sends a LoginRequest through ApiClient. When a token comes back, it
 * writes the session fields and then runs the callback; any failure ends up in erro.
 */
package br.com.sellefen.vpmgourmet.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.ErroApi
import br.com.sellefen.vpmgourmet.data.EstadoApp
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.GarcomAtivo
import br.com.sellefen.vpmgourmet.data.models.LoginRequest
import kotlinx.coroutines.launch

class LoginViewModel(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
    private val estadoApp: EstadoApp
) : ViewModel() {

    var login by mutableStateOf(sessionManager.loginSalvo ?: "")
    var senha by mutableStateOf(sessionManager.senhaSalva ?: "")
    /**
     * The save option starts ticked only when a non-blank login was saved before.
     */
    var salvarCredenciais by mutableStateOf(!sessionManager.loginSalvo.isNullOrBlank())
    var carregando by mutableStateOf(false)
    var erro by mutableStateOf<String?>(null)
        private set
    var usuarios by mutableStateOf<List<GarcomAtivo>>(emptyList())
        private set

    init {
        // Se a sessão expirou, mostra a mensagem ao abrir o login.
        if (estadoApp.sessaoExpirada) {
            erro = "Sua sessão expirou. Entre de novo."
            // Clearing the flag makes the notice appear only once, even if the screen is rebuilt.
            estadoApp.sessaoExpirada = false
        }
    }

    fun carregarUsuarios() {
        viewModelScope.launch {
            try {
                val resposta = apiClient.service()
                    .garconsAtivos(sessionManager.idEmpresa)
                    .corpoOuErro()
                usuarios = resposta.usuarios
            } catch (e: Exception) {
                // On failure, usuarios keeps its previous contents.
                erro = "Não foi possível buscar os usuários: ${e.message ?: "erro"}"
            }
        }
    }

    fun entrar(aoLogar: () -> Unit) {
        // When an input is blank, no request is started and carregando stays false.
        if (login.isBlank() || senha.isBlank()) {
            erro = "Informe usuário e senha."
            return
        }
        erro = null
        carregando = true
        viewModelScope.launch {
            try {
                val resposta = apiClient.service()
                    .login(
                        LoginRequest(
                            login = login.trim(),
                            senha = senha,
                            idEmpresa = sessionManager.idEmpresa
                        )
                    )
                    .corpoOuErro()
                // A response without a token leaves the session unchanged and shows the server's
                // message.
                if (resposta.token != null) {
                    sessionManager.token = resposta.token
                    sessionManager.nomeUsuario = resposta.usuario?.nome
                    // Guarda o id do usuário como id do garçom.
                    sessionManager.idGarcom = resposta.usuario?.id ?: 0
                    // A missing value counts as "True", so null gives true, "1" gives true and
                    // "false" gives false.
                    sessionManager.podeDigitarMesa =
                        (resposta.usuario?.digitarMesaComanda ?: "True").equals("true", ignoreCase = true) ||
                        resposta.usuario?.digitarMesaComanda == "1"
                    if (salvarCredenciais) {
                        sessionManager.loginSalvo = login.trim()
                        sessionManager.senhaSalva = senha
                    } else {
                        // Logging in with the option unticked also erases credentials saved
                        // earlier.
                        sessionManager.limparCredenciaisSalvas()
                    }
                    // The callback runs only after every session field is written, so the next
                    // screen can read them.
                    aoLogar()
                } else {
                    erro = resposta.message ?: "Login inválido."
                }
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Não foi possível conectar ao servidor: ${e.message ?: "erro desconhecido"}"
            } finally {
                carregando = false
            }
        }
    }
}
