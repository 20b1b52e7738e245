/*
 * Wraps an ok flag, an optional message and an observacoes list that is empty when omitted.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ObservacoesResponse(
    val ok: Boolean,
    val message: String? = null,
    val observacoes: List<ObservacaoDisponivel> = emptyList()
)
