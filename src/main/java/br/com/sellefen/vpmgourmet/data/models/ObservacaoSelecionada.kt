/*
 * Has the same fields as ObservacaoRequest plus an id, and quantidade again defaults to 1.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ObservacaoSelecionada(
    val id: Int,
    val texto: String,
    val valor: Double,
    val quantidade: Int = 1
)
