/*
 * Gson-mapped record; the JSON keys "Id" and "codigo_sefaz" differ from the Kotlin names, and tipo
 * may be absent.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

data class FormaPagamento(
    @SerializedName("Id") val id: Int,
    @SerializedName("descricao") val descricao: String,
    @SerializedName("tipo") val tipo: String? = null,
    @SerializedName("codigo_sefaz") val codigoSefaz: String? = null
)
