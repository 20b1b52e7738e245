/*
 * Models one line of the latest order, summarized by resumo as quantity, unit, product and table
 * number. formatarQuantidade prints 2.0 as "2" but 0.5 as "0.500". Its "%.3f" format follows the
 * default locale, so the decimal mark may be a comma.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

data class ItemUltimoPedido(
    @SerializedName("Id")          val id: Int,
    @SerializedName("quantidade")  val quantidade: Double  = 0.0,
    @SerializedName("nome_produto") val nomeProduto: String = "",
    @SerializedName("numero_mesa") val numeroMesa: String  = "",
    @SerializedName("hora")        val hora: String        = "",
    @SerializedName("unidade")     val unidade: String     = "UN",
    @SerializedName("subtotal")    val subtotal: Double    = 0.0
) {
    /** Ex.: "2 UN Refrigerante Lata · Mesa 12". */
    val resumo: String
        get() = "${formatarQuantidade(quantidade)} $unidade $nomeProduto · Mesa $numeroMesa"
}

/** Whole quantities show without decimals; weighed ones keep three places. */
fun formatarQuantidade(quantidade: Double): String =
    if (quantidade % 1.0 == 0.0) quantidade.toInt().toString() else "%.3f".format(quantidade)
