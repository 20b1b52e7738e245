/*
 * Holds the open table screen's Compose-observable state and fills it from the server, with every
 * request sent for sessionManager.idEmpresa and run in viewModelScope. carregar loads the table
 * and its items, then reads the optional company configuration to set agruparIguais. The other
 * actions post to the server and replace mesa (and itens, for item removal) with the returned
 * data. Server errors caught as ErroApi put their message in erro, and other exceptions put a
 * connection message there. itensExibicao recomputes the display list from itens and agruparIguais
 * on every read.
 */
package br.com.sellefen.vpmgourmet.ui.mesaaberta

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.ErroApi
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.DividirContaRequest
import br.com.sellefen.vpmgourmet.data.models.Impressora
import br.com.sellefen.vpmgourmet.data.models.ImprimirResumoRequest
import br.com.sellefen.vpmgourmet.data.models.ItemMesa
import br.com.sellefen.vpmgourmet.data.models.Mesa
import br.com.sellefen.vpmgourmet.data.models.RemoverItemRequest
import br.com.sellefen.vpmgourmet.data.models.SalvarRotuloRequest
import br.com.sellefen.vpmgourmet.data.models.isTruthyDb
import kotlinx.coroutines.launch

/**
 * vpm-gourmet — Tela "Mesa Aberta".
 *
 * Mostra os itens lançados da mesa: lista NÃO agrupada (um card por
 * ocorrência, na ordem da API) quando `config.agrupa_mesmo_produto` é falso;
 * e lista AGRUPADA (produto + preço + observações + complemento + outras
 * observações compõem a chave) quando é verdadeiro.
 */
class MesaAbertaViewModel(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * Set only by carregar: true from the call until its coroutine ends, and cleared in finally
     * whether the load succeeds or fails.
     */
    var carregando by mutableStateOf(false)
        private set
    /**
     * Cleared only at the start of carregar, so a message from any other action stays until the
     * next load.
     */
    var erro by mutableStateOf<String?>(null)
        private set
    var mesa by mutableStateOf<Mesa?>(null)
        private set
    var itens by mutableStateOf<List<ItemMesa>>(emptyList())
        private set

    /** true quando a configuração agrupa_mesmo_produto é verdadeira. */
    var agruparIguais by mutableStateOf(false)
        private set

    /**
     * Has a public setter so the screen can clear it once shown; only imprimirResumo sets it.
     */
    var aviso by mutableStateOf<String?>(null)
    var impressoras by mutableStateOf<List<Impressora>>(emptyList())
        private set

    fun carregarImpressoras() {
        viewModelScope.launch {
            try {
                // The printers field of the unwrapped response replaces the whole list.
                impressoras = corpoOuErro(
                    apiClient.service().listarImpressoras(idEmpresa = sessionManager.idEmpresa),
                ).impressoras
            } catch (e: Exception) {
            }
        }
    }

    fun imprimirResumo(idMesas: Int, idImpressora: Int) {
        viewModelScope.launch {
            try {
                corpoOuErro(
                    apiClient.service().imprimirResumo(
                        ImprimirResumoRequest(
                            idEmpresa = sessionManager.idEmpresa,
                            idMesas = idMesas,
                            idImpressora = idImpressora,
                        ),
                    ),
                )
                // Reached only if corpoOuErro returned without throwing, so the notice follows a
                // successful request.
                aviso = "Resumo enviado para impressão."
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            }
        }
    }

    fun carregar(idMesas: Int) {
        // Both flags change synchronously, before the coroutine starts, so the screen shows
        // loading and drops the old error at once.
        carregando = true
        erro = null
        viewModelScope.launch {
            try {
                val r = corpoOuErro(
                    apiClient.service().abrirMesa(idMesas, idEmpresa = sessionManager.idEmpresa),
                )
                mesa = r.mesa
                // Replacing itens makes itensExibicao produce a new list on its next read.
                itens = r.itens
                // Config global é opcional: se falhar, o agrupamento fica como está.
                runCatching {
                    val cfg = corpoOuErro(
                        apiClient.service().buscarConfiguracao(idEmpresa = sessionManager.idEmpresa),
                    )
                    // The safe call yields null when configuracao is missing, and isTruthyDb
                    // decides the resulting flag.
                    agruparIguais = cfg.configuracao?.agrupaMesmoProduto.isTruthyDb()
                }
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            } finally {
                carregando = false
            }
        }
    }

    /** Salva a referência (rótulo) da mesa. */
    fun salvarRotulo(idMesas: Int, texto: String) {
        viewModelScope.launch {
            try {
                // The label is trimmed first, so " Mesa 5 " is saved as "Mesa 5". Only mesa is
                // replaced; itens stays as loaded.
                val r = corpoOuErro(
                    apiClient.service().salvarRotulo(
                        idMesas,
                        SalvarRotuloRequest(
                            idEmpresa = sessionManager.idEmpresa,
                            rotulo = texto.trim(),
                        ),
                    ),
                )
                mesa = r.mesa
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            }
        }
    }

    /** Divisão da conta em partes iguais via servidor; atualiza a mesa. */
    fun dividirConta(idMesas: Int, numeroPessoas: Int) {
        // Checked before launching, so 0 or negative counts never reach the server and the error
        // appears immediately.
        if (numeroPessoas < 1) {
            erro = "Número de pessoas inválido."
            return
        }
        viewModelScope.launch {
            try {
                val r = corpoOuErro(
                    apiClient.service().dividirConta(
                        idMesas,
                        DividirContaRequest(numeroPessoas, sessionManager.idEmpresa),
                    ),
                )
                mesa = r.mesa
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            }
        }
    }

    /**
     * Remove a última ocorrência de um produto na mesa e recarrega mesa e itens.
     */
    fun removerUltimaOcorrencia(idMesas: Int, idProduto: Int) {
        viewModelScope.launch {
            try {
                val r = corpoOuErro(
                    apiClient.service().removerItem(
                        RemoverItemRequest(
                            idEmpresa = sessionManager.idEmpresa,
                            idMesas = idMesas,
                            idProduto = idProduto,
                        ),
                    ),
                )
                // Both are replaced because removing an item changes the item list as well as the
                // table data.
                mesa = r.mesa
                itens = r.itens
            } catch (e: ErroApi) {
                erro = e.message
            } catch (e: Exception) {
                erro = "Sem conexão com o servidor: ${e.message ?: "erro desconhecido"}"
            }
        }
    }

    /**
     * Lista de exibição. Não agrupado: todos os itens, cada um é uma linha,
     * na ORDEM EXATA da API. Agrupado: junta por produto+preço+observações+
     * complemento+outras observações preservando a ordem da primeira
     * ocorrência; quantidade e total são SOMADOS.
     */
    val itensExibicao: List<ItemMesa>
        get() = if (!agruparIguais) {
            itens
        } else {
            // linkedMapOf keeps insertion order, so each group sits where its first occurrence
            // was.
            val mapa = linkedMapOf<String, ItemMesa>()
            for (item in itens) {
                // Example: product 7 at 12.5 with observation "sem gelo" and no complement gives
                // "7::12.50::sem gelo::::". Prices equal after formatting to two decimals share a
                // key. A null complement and an empty one also produce the same key.
                val chave = "${item.idProduto}::${"%.2f".format(item.precoVenda)}::" +
                    "${item.textoObservacoes}::${item.complemento ?: ""}::${item.outrasObservacoes ?: ""}"
                val existente = mapa[chave]
                mapa[chave] = if (existente == null) {
                    item
                } else {
                    // The first occurrence supplies every other field. Two entries of quantity 1
                    // and total 10.00 become one line with quantity 2 and total 20.00.
                    existente.copy(
                        quantidade = existente.quantidade + item.quantidade,
                        total = existente.total + item.total,
                    )
                }
            }
            // A fresh list is built on every access; nothing is cached between reads.
            mapa.values.toList()
        }
}
