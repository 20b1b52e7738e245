/*
 * Request body pairing a required idEmpresa with a required rotulo string.
 */
package br.com.sellefen.vpmgourmet.data.models

data class SalvarRotuloRequest(
    val idEmpresa: Int,
    val rotulo: String
)
