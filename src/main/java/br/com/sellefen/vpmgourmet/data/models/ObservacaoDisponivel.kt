/*
 * One observacao option with Id, text and Valor, keyed by Gson.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

/**
 * Valor defaults to 0.0.
 */
data class ObservacaoDisponivel(
    @SerializedName("Id") val id: Int,
    @SerializedName("Observacao") val observacao: String,
    @SerializedName("Valor") val valor: Double = 0.0
)
