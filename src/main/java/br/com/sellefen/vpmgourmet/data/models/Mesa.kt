/*
 * Holds one mesa's totals, counts and status, read from JSON keys through Gson SerializedName
 * annotations.
 */
package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

/**
 * Keys must match the JSON spelling exactly, including case: Id and NumeroPessoas are capitalised,
 * totalgeral is lowercase. Defaults are zero totals and one person.
 */
data class Mesa(
    @SerializedName("Id") val id: Int,
    @SerializedName("id_mesa") val idMesa: String,
    @SerializedName("horaabertura") val horaAbertura: String? = null,
    @SerializedName("totalgeral") val totalGeral: Double = 0.0,
    @SerializedName("quantidadeprodutos") val quantidadeProdutos: Int = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("nome_cliente") val nomeCliente: String? = null,
    @SerializedName("RotuloVenda") val rotuloVenda: String? = null,
    @SerializedName("ultimoPedido") val ultimoPedido: String? = null,
    @SerializedName("ultimoPedidoId") val ultimoPedidoId: Int = 0,
    @SerializedName("NumeroPessoas") val numeroPessoas: Int = 1,
    @SerializedName("TotalPagarPessoa") val totalPagarPessoa: Double = 0.0
)
