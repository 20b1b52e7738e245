/*
 * Extra unit mapped from snake_case JSON by Gson; factor defaults to 1.0, unit price 0.0.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

data class UnidadeExtra(
    @SerializedName("id_unidade") val idUnidade: Int,
    @SerializedName("sigla") val sigla: String,
    @SerializedName("fator") val fator: Double = 1.0,
    @SerializedName("preco_unidade") val precoUnidade: Double = 0.0,
)
