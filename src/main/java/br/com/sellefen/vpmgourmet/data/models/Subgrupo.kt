/*
 * Gson fills this record's two fields from the JSON keys "Id" and "nome".
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

data class Subgrupo(
    @SerializedName("Id")
    val id: Int,

    @SerializedName("nome")
    val nome: String
)
