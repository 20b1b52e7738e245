/*
 * Request body carrying numeroPessoas and idEmpresa, both required non-null Ints.
 */
package br.com.sellefen.vpmgourmet.data.models

data class DividirContaRequest(
    val numeroPessoas: Int,
    val idEmpresa: Int
)
