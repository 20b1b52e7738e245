/*
 * Gson record that maps the JSON keys "Id" and "nomeimpressora" onto id and nome.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

data class Impressora(
    @SerializedName("Id") val id: Int,
    @SerializedName("nomeimpressora") val nome: String
)
