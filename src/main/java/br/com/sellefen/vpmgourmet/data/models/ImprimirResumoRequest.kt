/*
 * Request body of three Int ids (idEmpresa, idMesas, idImpressora), none with a default.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ImprimirResumoRequest(
    val idEmpresa: Int,
    val idMesas: Int,
    val idImpressora: Int
)
