package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default. When unidade is not passed, it is "UN".
 */
data class ItemUltimoPedido(
    @SerializedName("Id")          val id: Int,
    @SerializedName("quantidade")  val quantidade: Double  = 0.0,
    @SerializedName("nome_produto") val nomeProduto: String = "",
    @SerializedName("numero_mesa") val numeroMesa: String  = "",
    @SerializedName("hora")        val hora: String        = "",
    @SerializedName("unidade")     val unidade: String     = "UN"
)
