/*
 * Holds settings flags that Gson reads from JSON, each one mapped from a PascalCase key by
 * SerializedName.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String that defaults to null, so an absent key stays null and callers
 * must interpret the text themselves.
 */
data class Configuracao(
    @SerializedName("LancaMaiorPrecoSabores")
    val lancaMaiorPrecoSabores: String? = null,
    @SerializedName("LancaPrecoMedioSabores")
    val lancaPrecoMedioSabores: String? = null,
    @SerializedName("LancaPrecoRealSabores")
    val lancaPrecoRealSabores: String? = null,
    @SerializedName("ForcaSelecaoObservacao")
    val forcaSelecaoObservacao: String? = null,
    @SerializedName("MostraObservacaoPorGrupo")
    val mostraObservacaoPorGrupo: String? = null,
    @SerializedName("AgrupaMesmoProduto")
    val agrupaMesmoProduto: String? = null
)
