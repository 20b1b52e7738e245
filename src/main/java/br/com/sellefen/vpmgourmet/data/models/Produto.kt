package br.com.sellefen.vpmgourmet.data.models

import com.google.gson.annotations.SerializedName

/**
 * Property names are mapped to the API's JSON keys through SerializedName, so renaming a Kotlin
 * property leaves the wire format unchanged. A single entry in unidadesExtras still gives
 * temMultiplasUnidades false.
 */
data class Produto(
    @SerializedName("Id")
    val id: Int,

    @SerializedName("nome_produto")
    val nome: String,

    @SerializedName("id_unidade")
    val idUnidade: Int = 1,

    @SerializedName("sigla_unidade")
    val siglaUnidade: String = "UN",

    @SerializedName("codigo_barras")
    val codigoBarras: String = "",

    @SerializedName("codigo_produto")
    val codigoProduto: String? = null,

    /** Preço de venda */
    @SerializedName("preco_venda")
    val precoVenda: Double = 0.0,

    /** Preço normal do produto */
    @SerializedName("preco_normal")
    val precoNormal: Double = 0.0,

    /** Indica se há promoção ativa no momento aplicada */
    @SerializedName("emPromocao")
    val emPromocao: Boolean = false,

    @SerializedName("estoque")
    val estoque: Double = 0.0,

    @SerializedName("controla_estoque")
    val controlaEstoque: String? = null,

    @SerializedName("NFotos")
    val nFotos: Int = 0,

    @SerializedName("LancaComplementosSabores")
    val lancaComplementosSabores: String? = null,

    @SerializedName("MaxPartes")
    val maxPartes: Int = 1,

    @SerializedName("TemObservacaoDisponivel")
    val temObservacaoDisponivel: String? = null,

    /**
     * Lista de unidades extras do produto (campo opcional da API).
     */
    @SerializedName("unidades_extras")
    val unidadesExtras: List<UnidadeExtra> = emptyList()
) {
    /**
     * True when either the flag is set or maxPartes is above 1. With the default maxPartes of 1,
     * only the flag decides.
     */
    val ehPizza: Boolean
        get() = lancaComplementosSabores.isTruthyDb() || maxPartes > 1

    /**
     * Depends only on the nullable string flag.
     */
    val temObservacao: Boolean
        get() = temObservacaoDisponivel.isTruthyDb()

    /**
     * Depends only on idUnidade being 3. siglaUnidade is not consulted.
     */
    val ehPesavel: Boolean
        get() = idUnidade == 3

    /** true quando o produto tem mais de uma unidade de medida disponível (além da principal) */
    val temMultiplasUnidades: Boolean
        get() = unidadesExtras.size > 1
}
