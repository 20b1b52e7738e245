/*
 * Models one item ordered for a table, with Gson SerializedName keys mapping JSON fields to
 * properties and ten separate note fields, the first of them read from the key observacao without
 * a number. The derived textoObservacoes property merges those notes into one display string and
 * is recomputed on every read, since it has a getter and no backing field.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

/**
 * Item pedido para uma mesa específica.
 */
data class ItemMesa(
    @SerializedName("Id")           val id: Int,
    @SerializedName("id_produto")   val idProduto: Int,
    @SerializedName("quantidade")   val quantidade: Double  = 0.0,
    @SerializedName("preco_venda")  val precoVenda: Double  = 0.0,
    @SerializedName("total")        val total: Double       = 0.0,
    @SerializedName("horapedido")   val horaPedido: String? = null,
    @SerializedName("nome_produto") val nomeProduto: String = "",
    @SerializedName("nome_garcom")  val nomeGarcom: String  = "",
    @SerializedName("complemento")          val complemento: String?        = null,
    @SerializedName("OutrasObservacoes")    val outrasObservacoes: String?  = null,
    @SerializedName("observacao")    val observacao1: String?  = null,
    @SerializedName("observacao2")   val observacao2: String?  = null,
    @SerializedName("observacao3")   val observacao3: String?  = null,
    @SerializedName("observacao4")   val observacao4: String?  = null,
    @SerializedName("observacao5")   val observacao5: String?  = null,
    @SerializedName("observacao6")   val observacao6: String?  = null,
    @SerializedName("observacao7")   val observacao7: String?  = null,
    @SerializedName("observacao8")   val observacao8: String?  = null,
    @SerializedName("observacao9")   val observacao9: String?  = null,
    @SerializedName("observacao10")  val observacao10: String? = null
) {
    /** Concatena as observações não-nulas e não vazias, separadas por vírgula. */
    val textoObservacoes: String
        get() {
            // listOfNotNull drops null notes while keeping the order from 1 to 10, and the filter
            // then drops empty or whitespace-only ones so they never leave stray separators; for
            // example, notes "sem gelo", null, " " and "limão" leave two entries.
            val lista = listOfNotNull(
                observacao1, observacao2, observacao3,
                observacao4, observacao5, observacao6,
                observacao7, observacao8, observacao9, observacao10
            ).filter { it.isNotBlank() }
            // Joining with a comma and a space turns that example into "sem gelo, limão", and
            // gives an empty string when no note survives.
            return lista.joinToString(", ")
        }
}
